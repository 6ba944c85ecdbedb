/*
 * Declares one query that lists, for each licensed organization, the taxes due for a declaration
 * date as maps of field values.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 应申报清单服务：许可校验通过的组织在申报月份应申报的税种
 */
public interface DeclareTaxableListService {

    List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate);
}
