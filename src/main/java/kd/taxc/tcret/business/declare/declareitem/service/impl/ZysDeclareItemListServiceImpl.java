/*
 * Builds the resource tax declaration items from summary rows in tcret_zys_collect. It loads the
 * rows for the organisation, tax office and declaration form, keeping only rows whose isxgm is
 * "0". It groups them by the tax period of their tax source and hands each group to the builder
 * for that period. Season and month groups yield an item only when a row covers exactly the period
 * derived from the declaration month. Count groups yield one item spanning their rows up to the
 * declaration month, and other periods are ignored.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

/**
 * @Description 资源税申报项
 */
public class ZysDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // A missing orgid or tax office becomes 0L; any value whose text parses as a long is
        // accepted.
        Long orgid = customParams.get("orgid") != null ? Long.parseLong(String.valueOf(customParams.get("orgid"))) : 0L;
        QFilter orgFilter = new QFilter("org", "=", orgid);
        Long taxofficeId = customParams.get("taxoffice") != null ? Long.parseLong(String.valueOf(customParams.get("taxoffice"))) : 0L;
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        // Rows with form id 0 are always included; when a form id is given, rows already linked to
        // that form are OR-ed in as well.
        QFilter sbbIdFilter = new QFilter("sbbid", "=", 0L);
        if (customParams.get("sbbid") != null) {
            long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            sbbIdFilter = sbbIdFilter.or(new QFilter("sbbid", "=", sbbid));
        }
        QFilter isxgmFilter = new QFilter("isxgm", "=", "0");
        List<QFilter> list = new ArrayList<>();
        list.add(orgFilter);
        list.add(taxofficeFilter);
        list.add(sbbIdFilter);
        list.add(isxgmFilter);

        Date declaremonth = DateUtils.stringToDate2((String) customParams.get("declaremonth"));
        DynamicObjectCollection taxsourceCollection = QueryServiceHelper.query("tcret_zys_collect", "id,skssqq,skssqz,taxsource.taxperiod", list.toArray(new QFilter[0]));
        //按纳税周期分组的汇总数据
        Map<String, List<DynamicObject>> groupByMap = taxsourceCollection.stream().collect(Collectors.groupingBy(o -> o.getString("taxsource.taxperiod")));
        for (Map.Entry<String, List<DynamicObject>> map : groupByMap.entrySet()) {
            String taxperiod = map.getKey();
            List<DynamicObject> zysCollection = map.getValue();
            // Each period string maps to one builder; a period other than season, month or count
            // adds nothing.
            switch (taxperiod) {
                case "season":
                    buildZysAjDeclareItem(collection, zysCollection, declaremonth, taxperiod);
                    break;
                case "month":
                    buildZysAyDeclareItem(collection, zysCollection, declaremonth, taxperiod);
                    break;
                case "count":
                    buildZysAcDeclareItem(collection, zysCollection, declaremonth, taxperiod);
                    break;
                default:
                    break;
            }
        }


        return collection;
    }

    /**
     * getSkssqzMap derives the expected quarter from the declaration month, and a null map yields
     * no item. Only the presence of a row with exactly equal start and end dates matters; its
     * contents are not read.
     */
    private void buildZysAjDeclareItem(DynamicObjectCollection collection, List<DynamicObject> zysCollection, Date declaremonth, String taxLimit) {
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaremonth, taxLimit);
        if (skssqzMap != null) {
            Date skssqq = skssqzMap.get("skssqq");
            Date skssqz = skssqzMap.get("skssqz");
            Optional<DynamicObject> result = zysCollection.stream().filter(a -> skssqq.equals(a.getDate("skssqq")) && skssqz.equals(a.getDate("skssqz"))).findFirst();
            if (result.isPresent()) {
                // 	当前季度生成当季申报数据
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
                DynamicObject ajObjects = new DynamicObject(dataEntityType);
                ajObjects.set("taxtype", "zysaj");
                ajObjects.set("skssqq", skssqq);
                // The end date is passed through DateUtils.trunc before storing, while the start
                // is stored as returned.
                ajObjects.set("skssqz", DateUtils.trunc(skssqz));
                ajObjects.set("taxlimit", taxLimit);
                collection.add(ajObjects);
            }
        }
    }

    /**
     * Same exact-period match as the quarterly builder, but for the monthly period derived from
     * the declaration month and with type "zysay".
     */
    private void buildZysAyDeclareItem(DynamicObjectCollection collection, List<DynamicObject> zysCollection, Date declaremonth, String taxLimit) {
        Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaremonth, taxLimit);
        if (skssqzMap != null) {
            Date skssqq = skssqzMap.get("skssqq");
            Date skssqz = skssqzMap.get("skssqz");
            Optional<DynamicObject> result = zysCollection.stream().filter(a -> skssqq.equals(a.getDate("skssqq")) && skssqz.equals(a.getDate("skssqz"))).findFirst();
            if (result.isPresent()) {
                // 	按月申报企业，生成本月月度申报数据
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
                DynamicObject ayObjects = new DynamicObject(dataEntityType);
                ayObjects.set("taxtype", "zysay");
                ayObjects.set("skssqq", skssqq);
                ayObjects.set("skssqz", DateUtils.trunc(skssqz));
                ayObjects.set("taxlimit", taxLimit);
                collection.add(ayObjects);
            }
        }
    }

    /**
     * Count rows from every period are merged into one item. For example, rows 5–10 January and
     * 1–3 February with a declaration date of 1 March give an item from 5 January to 3 February.
     */
    private void buildZysAcDeclareItem(DynamicObjectCollection collection, List<DynamicObject> zysCollection, Date declaremonth, String taxLimit) {
        //所属期止不晚于申报月份的汇总数据
        List<DynamicObject> result = zysCollection.stream().filter(a -> a.getDate("skssqz") != null && a.getDate("skssqz").compareTo(declaremonth) <= 0).collect(Collectors.toList());
        if (result.size() > 0) {
            // 	取最早的所属期起至最晚的所属期止
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
            DynamicObject acObjects = new DynamicObject(dataEntityType);
            //第一个月
            DynamicObjectCollection collect = result.stream().sorted(Comparator.comparing(o -> o.getDate("skssqq")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
            //最后一个月
            DynamicObjectCollection reversedCollect = result.stream().sorted(Comparator.comparing((DynamicObject o) -> o.getDate("skssqz")).reversed()).collect(Collectors.toCollection(DynamicObjectCollection::new));
            acObjects.set("taxtype", "zysac");
            // Start and end may come from different rows: the earliest start and the latest end.
            acObjects.set("skssqq", collect.get(0).get("skssqq"));
            acObjects.set("skssqz", reversedCollect.get(0).get("skssqz"));
            acObjects.set("taxlimit", taxLimit);
            collection.add(acObjects);

        }
    }
}
