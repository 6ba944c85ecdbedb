/*
 * Supplies the declare-item and declare-taxable list services through the ServiceProvider
 * interface. Both services are created once in static fields, so every call to either factory
 * method returns the same shared instance instead of a new object.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.ZysDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.ZysDeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

public class ZysServiceProvider implements ServiceProvider {
    /**
     * Static, so one instance is shared by every ZysServiceProvider object and by every caller of
     * the two factory methods.
     */
    private static ZysDeclareItemListServiceImpl zysDeclareItemListService = new ZysDeclareItemListServiceImpl();
    private static ZysDeclareTaxableListServiceImpl zysDeclareTaxableListService = new ZysDeclareTaxableListServiceImpl();
    @Override
    public DeclareItemListService createDeclareItemListService() {
        return zysDeclareItemListService;
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return zysDeclareTaxableListService;
    }

}
