/*
 * Collects environmental protection tax rows for a declaration into a list of maps keyed
 * "tcret_ccxws_zb_hb#<field>". query first checks whether the tax authority is the Xizang organ or
 * one of its direct children, and works out a season range from the declare month. It then calls
 * fetchByQFilter once per air/water filter, once for the separately handled air item and once for
 * solid waste, and calls fetchByQFilterNoGroup for noise, all appending to the same list. Xizang
 * rows keep their per-month dates, while other rows are summed over the season and stamped with
 * its bounds.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * 环保税取数逻辑
 *
 */
public class HbsFetchDataService implements IZbFetchDataService {

    /**
     * 西藏自治区  id
     */
    private static final long TAXORGAN_XIZAN_ID = 1010868748409687313L;

    /**
     * 西藏自治区下环保税汇总select语句
     */
    private static final String SELECT_SQL_HBS_AY = "select xh, taxtype,wrwzszm,wrwmc,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,wrwzszm,wrwmc,org,startdate,enddate,sl";
    /**
     * Season variant for other authorities: startdate and enddate are left out of both the select
     * and the grouping, so every month of one pollutant, organization and rate collapses into a
     * single summed row.
     */
    private static final String SELECT_SQL_HBS_AJ = "select xh, taxtype,wrwzszm,wrwmc,org,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,wrwzszm,wrwmc,org,sl";

    /**
     * These variants leave out wrwzszm, for the field strings of query's airFilter pass, which do not
     * select it.
     */
    private static final String SELECT_SQL_HBS_AY_NO_ZM = "select xh, taxtype,wrwmc,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,wrwmc,org,startdate,enddate,sl";
    private static final String SELECT_SQL_HBS_AJ_NO_ZM = "select xh, taxtype,wrwmc,org,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,wrwmc,org,sl";
    /**
     * Output columns in order, each appended after "tcret_ccxws_zb_hb#" to form a key; the
     * grouping SQL never yields sm, so the season path derives it per row from wrwzszm and wrwmc.
     */
    private final static List<String> FIELDS_HBS = Lists.newArrayList("taxtype", "sm", "sl", "startdate", "enddate", "jsyj", "ynse", "jmse", "yjse");

    /**
     * Filled once by the static block and shared by every call to query; the order of the list
     * sets the order of these rows in the result.
     */
    private static List<QFilter> hbsQFilters = new ArrayList<>();

    static {
        // Each filter is queried and appended on its own. wrwlb 102 leaves out wrwmc 101211111
        // because that item is fetched separately by query's airFilter without wrwzszm; without the
        // exclusion it would be counted twice.
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "301"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "302"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "303"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "304"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "102").and("wrwmc.number", "!=", "101211111"));
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxauthority");
        QFilter q1 = new QFilter("id", "=", TAXORGAN_XIZAN_ID);
        QFilter q2 = new QFilter("parent", "=", TAXORGAN_XIZAN_ID);
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxorgan", "id", new QFilter[]{q1.or(q2)});
        // isxz is true only when taxauthority equals the string id of the Xizang organ or of an
        // organ whose parent is that organ; a missing taxauthority gives false, because equals
        // with a null argument returns false.
        boolean isxz = query.stream().anyMatch(taxOrgan -> taxOrgan.getString("id").equals(taxauthority));

        String declaremonth = (String) bussinessParamsVo.getExtendParams().get("declaremonth");
        Date date = DateUtils.stringToDate(declaremonth);
        // Steps back three months before taking the season start, so the range comes from the
        // period before the declare month; enddate is the season end of that start.
        Date startdate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(date, -3));
        Date enddate = DateUtils.getLastDateOfSeason(startdate);
        String startdateStr = DateUtils.format(startdate);
        String enddateStr = DateUtils.format(enddate);

        // Aliases the source columns to the names the grouping SQL reads: xh is fixed at 5,
        // taxtype is the localized label, wrwdls becomes jsyj and bqyjse becomes yjse; only the
        // monthly string carries month and monthend as dates.
        String monthSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,month as startdate,monthend as enddate,dwse as sl,ynse,wrwdls as jsyj,jmse,bqyjse as yjse";
        String seasonSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,dwse as sl,ynse,wrwdls as jsyj,jmse,bqyjse as yjse";
        List<Map<String, Object>> maps = new ArrayList<>();
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        for (QFilter filter : hbsQFilters) {
            fetchByQFilter(maps, sbbid, filter, isxz, startdateStr, enddateStr, monthSelectFields, seasonSelectFields, "tdm_pollution_air_water", true);
        }
        // Reassigned without wrwzszm for the single item matched by airFilter, which is why needZm
        // is false in the call below and the NO_ZM SQL is chosen.
        monthSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,org,month as startdate,monthend as enddate,dwse as sl,ynse,wrwdls as jsyj,jmse,bqyjse as yjse";
        seasonSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,org,dwse as sl,ynse,wrwdls as jsyj,jmse,bqyjse as yjse";
        QFilter airFilter = new QFilter("wrwlb.number", "=", "102").and("wrwmc.number", "=", "101211111");
        fetchByQFilter(maps, sbbid, airFilter, isxz, startdateStr, enddateStr, monthSelectFields, seasonSelectFields, "tdm_pollution_air_water", false);

        // Solid waste comes from tdm_solid_waste_info, reads endmonth rather than monthend as
        // enddate, and uses wrwpfl as jsyj.
        String monthSolidSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,month as startdate,endmonth as enddate,dwse as sl,ynse,wrwpfl as jsyj,jmse,bqyjse as yjse";
        String seasonSolidSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,dwse as sl,ynse,wrwpfl as jsyj,jmse,bqyjse as yjse";
        QFilter filter = new QFilter("wrwlb.number", "=", "104");
        fetchByQFilter(maps, sbbid, filter, isxz, startdateStr, enddateStr, monthSolidSelectFields, seasonSolidSelectFields, "tdm_solid_waste_info", true);
        // Noise rows are not grouped, so the season bounds are written into the select as string
        // literals, jmse is forced to 0 and sm is read straight from the entry line.
        String seasonNoiseSelectFields = "'" + enddateStr + "' as enddate,'" + startdateStr + "' as startdate,5 as xh,'" + getHBS() + "' as taxtype,org,entryentity.dwse as sl,entryentity.sm as sm,entryentity.ynse as ynse,entryentity.jsyj as jsyj,0 as jmse,entryentity.bqyjse as yjse";
        fetchByQFilterNoGroup(maps, sbbid, seasonNoiseSelectFields,  "tdm_noise_info");

        // Rows appear in call order: the hbsQFilters groups, then the separate air item, then
        // solid waste, then noise.
        return maps;
    }

    /**
     * Turns each entry row of the tax sources linked to sbbid into one map, reading every
     * FIELDS_HBS column by name, so the select string must alias all nine fields.
     */
    private void fetchByQFilterNoGroup(List<Map<String, Object>> maps, Long sbbid, String seasonNoiseSelectFields, String entityName) {
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(entityName, sbbid);
        QFilter qFilter = new QFilter("id", "in", taxSourceIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, seasonNoiseSelectFields, new QFilter[]{qFilter}, "month asc");
        while (dataSet.hasNext()) {
            Map<String, Object> resultMap = new HashMap<>(16);
            Row row = dataSet.next();
            for (String field : FIELDS_HBS) {
                // 获取取数返回的具体值
                String key = String.format("%s#%s", "tcret_ccxws_zb_hb", field);
                resultMap.put(key, row.get(field));
            }
            maps.add(resultMap);
        }
        dataSet.close();
    }

    /**
     * Reads the rows of entityName that match filter and belong to the tax sources of sbbid, then
     * sums them with the SQL chosen by isxz and needZm. On the Xizang path rows keep their month
     * dates and DataSetUtils converts them; otherwise the season strings replace the dates and sm
     * is resolved per row. needZm must match whether the field strings select wrwzszm, because the
     * SQL groups by it.
     */
    private void fetchByQFilter(List<Map<String, Object>> maps, Long sbbid, QFilter filter, boolean isxz, String startdateStr, String enddateStr, String monthField, String seasonField, String entityName, boolean needZm) {
        List<Long> taxSourceIds =  SourceOperateHelper.queryTaxSourceIds(entityName, sbbid);
        QFilter qFilter = new QFilter("id", "in", taxSourceIds);

        // Both the category filter and the tax-source id filter are passed to the query, so only
        // rows meeting both are read.
        List<QFilter> filters = Arrays.asList(filter, qFilter);
        if (isxz) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, monthField, filters.toArray(new QFilter[0]), "month asc");
            DataSet select;
            if (needZm) {
                select = dataSet.executeSql(SELECT_SQL_HBS_AY);
            } else {
                select = dataSet.executeSql(SELECT_SQL_HBS_AY_NO_ZM);
            }
            maps.addAll(DataSetUtils.dataSet2ListMap4Hbs(select, "tcret_ccxws_zb_hb", FIELDS_HBS, SCALE_2_AMOUNT_FIELDS));
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, seasonField, filters.toArray(new QFilter[0]), "month asc");
            DataSet select;
            if (needZm) {
                select = dataSet.executeSql(SELECT_SQL_HBS_AJ);
            } else {
                select = dataSet.executeSql(SELECT_SQL_HBS_AJ_NO_ZM);
            }
            while (select.hasNext()) {
                Map<String, Object> resultMap = new HashMap<>(16);
                Row row = select.next();
                for (String field : FIELDS_HBS) {
                    // 获取取数返回的具体值
                    String key = String.format("%s#%s", "tcret_ccxws_zb_hb", field);
                    // On this path the grouped rows have no date columns, so the season bounds
                    // computed in query are written instead.
                    if ("startdate".equals(field)) {
                        resultMap.put(key, startdateStr);
                        continue;
                    }
                    if ("enddate".equals(field)) {
                        resultMap.put(key, enddateStr);
                        continue;
                    }
                    if ("sm".equals(field)) {
                        // When the row has no wrwzszm, 0 is passed to HbsUtils.doQueryTaxItem
                        // along with the wrwmc id.
                        Long wrwzszm = 0L;
                        if (needZm) {
                            wrwzszm = row.getLong("wrwzszm");
                        }
                        Long wrwmc = row.getLong("wrwmc");
                        resultMap.put(key, HbsUtils.doQueryTaxItem(wrwzszm, wrwmc));
                        continue;
                    }
                    // Every other field is read from the grouped row by its alias.
                    resultMap.put(key, row.get(field));
                }
                maps.add(resultMap);
            }
            select.close();
            dataSet.close();
        }
    }

    private static String getHBS() {
        // Localized tax-type label, loaded by resource key with the Chinese text as the default.
        return ResManager.loadKDString("环境保护税", "HbsFetchDataService_0", "taxc-tcret", new Object[0]);
    }
}
