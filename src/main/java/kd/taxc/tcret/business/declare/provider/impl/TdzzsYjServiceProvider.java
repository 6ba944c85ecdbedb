/*
 * Hands out one pre-levy land-appreciation-tax declare-item service and one taxable-list service
 * built on it. Both are static and shared by every provider instance.
 */
package kd.taxc.tcret.business.declare.provider.impl;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declareitem.service.impl.TdzzsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.impl.DeclareTaxableListServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（预征）服务提供者
 */
public class TdzzsYjServiceProvider implements ServiceProvider {
    /**
     * The TDZZSYJ constant passed here is the only difference from the other two land-appreciation
     * providers.
     */
    private static TdzzsDeclareItemListServiceImpl declareItemListService = new TdzzsDeclareItemListServiceImpl(TdzzsSourceEnum.TDZZSYJ);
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
