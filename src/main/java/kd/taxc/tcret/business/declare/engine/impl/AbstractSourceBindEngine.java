/*
 * Base class for engines that declare from tax sources. bindSource finds the organization's
 * sources whose period lies inside the model's start and end dates and that are either unbound or
 * already bound to the current sheet. It stamps each of them with the sheet id and saves them. The
 * model's custom map must hold sbbid, and also taxoffice whenever a tax-office field is given.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;

/**
 * 按税源申报的引擎：把申报项所属期内未申报（或已归入当前申报表）的税源归入申报表（sbbid），
 * 主表取数按 sbbid 取这些税源
 */
public abstract class AbstractSourceBindEngine implements EngineService {

    /**
     * @param taxofficeField 税务机关字段，为空时不过滤
     * @param startField     税源所属期起字段，不早于申报项所属期起
     * @param endField       税源所属期止字段，不晚于申报项所属期止
     * @param typeFilter     税源类型条件，可为空
     * @return 归入申报表的税源
     */
    protected List<DynamicObject> bindSource(EngineModel model, String entityName, String taxofficeField, String startField,
                                             String endField, QFilter typeFilter) {
        // sbbid is required. A missing value becomes the string "null", and Long.valueOf then
        // throws NumberFormatException.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.valueOf(model.getOrgId())));
        if (taxofficeField != null) {
            filters.add(new QFilter(taxofficeField, "=", Long.valueOf(String.valueOf(model.getCustom().get("taxoffice")))));
        }
        // Matching the current id as well means that a rerun for the same sheet picks up the
        // sources it already bound along with any new unbound ones.
        filters.add(new QFilter("sbbid", "=", 0L).or("sbbid", "=", sbbid));
        // A source must lie wholly inside the period. For example, a period of Apr 1–Jun 30
        // excludes a source running from Mar 20 to Apr 10.
        filters.add(new QFilter(startField, ">=", DateUtils.stringToDate(model.getStartDate())));
        filters.add(new QFilter(endField, "<=", DateUtils.stringToDate(model.getEndDate())));
        if (typeFilter != null) {
            filters.add(typeFilter);
        }
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id", filters.toArray(new QFilter[0]));
        // The query fetches ids only. load then pulls the full objects so that they can be
        // modified and saved.
        DynamicObject[] sources = BusinessDataServiceHelper.load(ids.stream().map(e -> e.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        for (DynamicObject source : sources) {
            source.set("sbbid", sbbid);
        }
        SaveServiceHelper.save(sources);
        // The result is copied into an ArrayList so that the caller can add or remove entries.
        return new ArrayList<>(Arrays.asList(sources));
    }
}
