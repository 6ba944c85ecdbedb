/*
 * Produces land-appreciation-tax items for one kind of source, chosen when the service is
 * constructed. The enum supplies both the type filter on tcret_tdzzssy_list and the tax type
 * written on the item. Each call yields at most one count item.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * @Description 土地增值税申报项：尾盘、预征、清算税源按次申报
 */
public class TdzzsDeclareItemListServiceImpl extends AbstractSourceDeclareItemListService {

    /**
     * Fixed for the instance's lifetime, so a separate instance is needed for each source kind.
     */
    private final TdzzsSourceEnum sourceEnum;

    public TdzzsDeclareItemListServiceImpl(TdzzsSourceEnum sourceEnum) {
        this.sourceEnum = sourceEnum;
    }

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        List<QFilter> filters = buildSourceFilters(customParams, "taxauthority");
        // Restricts the shared list entity to this enum's template type, so each instance sees
        // only its own kind of source. The filter is added to the list that buildSourceFilters
        // returns.
        filters.add(new QFilter("type", "=", sourceEnum.getTemplateType()));
        DynamicObjectCollection sources = QueryServiceHelper.query("tcret_tdzzssy_list", "id,skssqq,skssqz", filters.toArray(new QFilter[0]));
        addCountItem(collection, sourceEnum.getTaxType(), sources, DateUtils.stringToDate((String) customParams.get("declaremonth")));
        return collection;
    }
}
