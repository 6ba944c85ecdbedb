/*
 * Declares one query that turns a map of custom parameters into a collection of declaration items.
 */
package kd.taxc.tcret.business.declare.declareitem.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 申报项服务：按组织、税务机关、申报月份查询待申报项目（tcret_pbt_items）
 */
public interface DeclareItemListService {

    DynamicObjectCollection queryList(Map<String, Object> customParams);
}
