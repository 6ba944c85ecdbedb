/*
 * Taxable-list service for resource tax; it wires the shared list logic to the resource-tax item
 * service.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import kd.taxc.tcret.business.declare.declareitem.service.impl.ZysDeclareItemListServiceImpl;

/**
 * 资源税应申报清单
 */
public class ZysDeclareTaxableListServiceImpl extends DeclareTaxableListServiceImpl {

    public ZysDeclareTaxableListServiceImpl() {
        super(new ZysDeclareItemListServiceImpl());
    }
}
