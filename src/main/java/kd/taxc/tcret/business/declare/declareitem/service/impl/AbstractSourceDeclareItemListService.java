/*
 * Shared helpers for item services whose items come from tax-source records. buildSourceFilters
 * builds the filters that select a source set, addItem creates one tcret_pbt_items object, and
 * addCountItem collapses per-occurrence sources into a single item. A subclass queries its own
 * entity with the filters, then passes the rows to addCountItem or calls addItem itself.
 * customParams must carry orgid and may carry taxoffice and sbbid; each is read through
 * String.valueOf, so either a String or a number parses.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

/**
 * 按税源申报的申报项：取组织、税务机关下未申报（或已归入当前申报表）的税源数据
 */
public abstract class AbstractSourceDeclareItemListService implements DeclareItemListService {

    /**
     * 税源过滤条件：组织，税务机关（taxofficeField 为空时不过滤），sbbid 为0或当前申报表
     */
    protected List<QFilter> buildSourceFilters(Map<String, Object> customParams, String taxofficeField) {
        List<QFilter> filters = new ArrayList<>();
        // A missing orgid becomes the string "null", and Long.parseLong then throws
        // NumberFormatException.
        filters.add(new QFilter("org", "=", Long.parseLong(String.valueOf(customParams.get("orgid")))));
        if (taxofficeField != null && customParams.get("taxoffice") != null) {
            filters.add(new QFilter(taxofficeField, "=", Long.parseLong(String.valueOf(customParams.get("taxoffice")))));
        }
        // An sbbid of 0 marks sources that are not yet bound to any sheet. OR-ing in the current
        // sheet's id also keeps sources already bound to that sheet, so a repeat query for the
        // same sheet still returns them.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L);
        if (customParams.get("sbbid") != null) {
            sbbIdFilter = sbbIdFilter.or(new QFilter("sbbid", "=", Long.parseLong(String.valueOf(customParams.get("sbbid")))));
        }
        filters.add(sbbIdFilter);
        return filters;
    }

    protected void addItem(DynamicObjectCollection collection, String taxtype, Date skssqq, Date skssqz, String taxlimit) {
        DynamicObject item = new DynamicObject(EntityMetadataCache.getDataEntityType("tcret_pbt_items"));
        item.set("taxtype", taxtype);
        item.set("skssqq", skssqq);
        item.set("skssqz", skssqz);
        item.set("taxlimit", taxlimit);
        collection.add(item);
    }

    /**
     * 按次申报：所属期止不晚于申报月末的税源合为一个申报项，取最早的所属期起至最晚的所属期止
     */
    protected void addCountItem(DynamicObjectCollection collection, String taxtype, List<DynamicObject> sources, Date declaremonth) {
        Date lastDate = DateUtils.getLastDateOfMonth(declaremonth);
        // Sources with no end date are dropped. Example: with a declaration month of May, lastDate
        // is May 31, so a source ending June 1 is left for a later month.
        List<DynamicObject> result = sources.stream().filter(a -> a.getDate("skssqz") != null && a.getDate("skssqz").compareTo(lastDate) <= 0)
                .collect(Collectors.toList());
        if (!result.isEmpty()) {
            // result is non-empty here, so get() has a value. A kept source with a null skssqq
            // throws NullPointerException in min. Example: sources Mar 3–Mar 3 and Mar 10–Mar 20
            // give one item from Mar 3 to Mar 20.
            Date skssqq = result.stream().map(a -> a.getDate("skssqq")).min(Comparator.naturalOrder()).get();
            Date skssqz = result.stream().map(a -> a.getDate("skssqz")).max(Comparator.naturalOrder()).get();
            addItem(collection, taxtype, skssqq, skssqz, "count");
        }
    }
}
