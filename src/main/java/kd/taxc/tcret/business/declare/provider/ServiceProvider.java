/*
 * Pairs a tax type's declare-item service with its taxable-list service. The implementations shown
 * return shared static instances rather than new objects.
 */
package kd.taxc.tcret.business.declare.provider;

import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;

/**
 * 税种服务提供者：申报项服务与应申报清单服务
 */
public interface ServiceProvider {

    DeclareItemListService createDeclareItemListService();

    DeclareTaxableListService createDeclareTaxableListService();
}
