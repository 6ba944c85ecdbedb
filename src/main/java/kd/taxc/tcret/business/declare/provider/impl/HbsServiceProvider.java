/*
 * Hands out one environmental-tax declare-item service and one taxable-list service built on it.
 * Both are held in static fields and shared by every provider instance.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.HbsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.DeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;

/**
 * 环境保护税服务提供者
 */
public class HbsServiceProvider implements ServiceProvider {
    /**
     * Created when the class is initialised; every call returns this same object.
     */
    private static HbsDeclareItemListServiceImpl declareItemListService = new HbsDeclareItemListServiceImpl();
    /**
     * Must stay below the item service field, because static initializers run in textual order and
     * this one reads that field.
     */
    private static DeclareTaxableListServiceImpl declareTaxableListService = new DeclareTaxableListServiceImpl(declareItemListService);
    @Override
    public DeclareItemListService createDeclareItemListService() {
        return declareItemListService;
    }

    @Override
    public DeclareTaxableListService createDeclareTaxableListService() {
        return declareTaxableListService;
    }

}
