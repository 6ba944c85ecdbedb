/*
 * Produces the deed-tax item. Sources in tdm_qishui_dj that match the organization, taxauthority
 * and sbbid filters are merged by addCountItem into at most one per-occurrence item of type qs.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 契税申报项：契税税源按次申报
 */
public class QsDeclareItemListServiceImpl extends AbstractSourceDeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // The tax office is matched against the source's taxauthority field. Only the id and the
        // period dates are fetched, because addCountItem needs nothing else.
        DynamicObjectCollection sources = QueryServiceHelper.query("tdm_qishui_dj", "id,skssqq,skssqz",
                buildSourceFilters(customParams, "taxauthority").toArray(new QFilter[0]));
        addCountItem(collection, "qs", sources, DateUtils.stringToDate((String) customParams.get("declaremonth")));
        return collection;
    }
}
