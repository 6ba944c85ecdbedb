/*
 * Builds at most one environmental-protection-tax item, of type hbsaq, for each request. It
 * derives a quarterly period from the declaration month and emits the item when any of the three
 * source entities holds a record for the organization within that period.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 环境保护税申报项：季初月份，上季有大气水、固废或噪声税源时生成按季申报项
 */
public class HbsDeclareItemListServiceImpl extends AbstractSourceDeclareItemListService {

    /**
     * 环保税税源实体
     */
    public static final String[] SOURCE_ENTITIES = {"tdm_pollution_air_water", "tdm_solid_waste_info", "tdm_noise_info"};

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaremonth, "season");
        // A null map means DateUtils yields no quarterly period for this month, so no item is
        // produced.
        if (skssqzMap == null) {
            return collection;
        }
        // Only the organization and the month range filter the sources here. The taxoffice and
        // sbbid values in customParams are not applied.
        QFilter[] filters = getSourceFilters(Long.parseLong(String.valueOf(customParams.get("orgid"))), skssqzMap.get("skssqq"), skssqzMap.get("skssqz"));
        for (String entity : SOURCE_ENTITIES) {
            // One matching entity is enough. The break stops further exists queries and keeps the
            // item from being added twice.
            if (QueryServiceHelper.exists(entity, filters)) {
                addItem(collection, "hbsaq", skssqzMap.get("skssqq"), skssqzMap.get("skssqz"), "season");
                break;
            }
        }
        return collection;
    }

    /**
     * 组织在所属期内各月的税源
     */
    public static QFilter[] getSourceFilters(Long orgId, Date skssqq, Date skssqz) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("month", ">=", skssqq), new QFilter("month", "<=", skssqz)};
    }
}
