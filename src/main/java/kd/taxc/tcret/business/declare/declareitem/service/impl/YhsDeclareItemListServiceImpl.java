/*
 * Produces stamp-tax items from tcret_yhs_tax_source_info, grouping the sources by their taxlimit.
 * Sources with the count limit merge into one yhsac item. For every other limit, it emits one
 * yhsaq item when some source's period equals the period DateUtils derives for that limit and the
 * declaration month.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 印花税申报项：按次（count）的税源生成 yhsac，按期的税源在其所属期的申报月份生成 yhsaq
 */
public class YhsDeclareItemListServiceImpl extends AbstractSourceDeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        List<QFilter> filters = buildSourceFilters(customParams, "taxoffice");
        DynamicObjectCollection sources = QueryServiceHelper.query("tcret_yhs_tax_source_info", "id,skssqq,skssqz,taxlimit", filters.toArray(new QFilter[0]));
        // groupingBy throws NullPointerException if any source has a null taxlimit. Map iteration
        // order is not fixed, so the order of the items can vary between calls.
        Map<String, List<DynamicObject>> groupByMap = sources.stream().collect(Collectors.groupingBy(o -> o.getString("taxlimit")));
        for (Map.Entry<String, List<DynamicObject>> entry : groupByMap.entrySet()) {
            String taxlimit = entry.getKey();
            if ("count".equals(taxlimit)) {
                addCountItem(collection, "yhsac", entry.getValue(), declaremonth);
                continue;
            }
            // The taxlimit value goes straight to DateUtils as the period kind. A null map means
            // the month is not a declaration month for that limit.
            Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaremonth, taxlimit);
            // Dates must match exactly. For example, a quarterly source must run from the first
            // day of the quarter to its last day to equal skssqzMap; a source with a shifted
            // period produces no item.
            if (skssqzMap != null && entry.getValue().stream().anyMatch(a -> skssqzMap.get("skssqq").equals(a.getDate("skssqq"))
                    && skssqzMap.get("skssqz").equals(a.getDate("skssqz")))) {
                addItem(collection, "yhsaq", skssqzMap.get("skssqq"), skssqzMap.get("skssqz"), taxlimit);
            }
        }
        return collection;
    }
}
