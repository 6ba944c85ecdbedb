/*
 * Produces detail rows of resource tax relief for the main table and schedule one. query reads
 * tcret_zys_collect_tp entries for the sbbid, optionally limited by period start. It sums jmse per
 * tax item, subitem, period and deduction. dataSet2ListMapForZys then turns each remaining row
 * into a map keyed "tcret_ccxws_zys_fb#field". It drops rows that have no deduction, and rows with
 * a deductionNumbers code whose rounded jmse is not above zero.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * Description 资源税:带出主表与附表一明细（减免税源税）
 */
public class ZysDetailFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Output columns in this order; jmxzdm has no source column of its own and is built from the
     * deduction number and name.
     */
    private static final List<String> ZYS_FB_FIELDS = Lists.newArrayList(
            "sm",
            "zm",
            "startdate",
            "enddate",
            "jmxzdm",
            "jmse"
    );
    /**
     * Rows that share all six grouped columns collapse into one with jmse summed, e.g. entries of
     * 30 and 20 for the same item, subitem, period and deduction give one row with jmse 50.
     */
    private static final String ZYS_FB_SELECT_SQL = "select sm,zm,startdate,enddate,taxdeductionnumber,taxdeductionname,sum(jmse) as jmse group by sm,zm,startdate,enddate,taxdeductionnumber,taxdeductionname";

    /**
     * Rows with one of these deduction codes are kept only when their rounded jmse is above zero;
     * other codes are kept even at zero.
     */
    private final List<String> deductionNumbers = Lists.newArrayList("06049901", "06049902", "06049903");


    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // The casts expect sbbid as a Long and declaremonth as a String in the extend params.
        Long sbbid =  (Long)bussinessParamsVo.getExtendParams().get("sbbid");
        String declaremonth =  (String)bussinessParamsVo.getExtendParams().get("declaremonth");
        QFilter qFilter=new QFilter("sbbid", "=", sbbid);
        // Built in every case but applied only for a single tax authority, where it keeps periods
        // starting on or before the date parsed from declaremonth.
        QFilter declaremonthFilter = new QFilter("skssqq", "<=", DateUtils.stringToDate(declaremonth));

        String taxlimit = (String) bussinessParamsVo.getExtendParams().get("taxlimit");
        DataSet queryDataSet;
        if ("single".equals(taxlimit)){
            //单一税务机关按当期过滤
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp", "entryentity.taxitem.taxitem as sm,entryentity.taxsubitem as zm,skssqq as startdate,skssqz as enddate,entryentity.jmse as jmse,entryentity.taxdeduction.number as taxdeductionnumber,entryentity.taxdeduction.name as taxdeductionname",
                    new QFilter[]{qFilter,declaremonthFilter}, "skssqq asc");
        }else{
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp", "entryentity.taxitem.taxitem as sm,entryentity.taxsubitem as zm,skssqq as startdate,skssqz as enddate,entryentity.jmse as jmse,entryentity.taxdeduction.number as taxdeductionnumber,entryentity.taxdeduction.name as taxdeductionname",
                    new QFilter[]{qFilter}, "skssqq asc");
        }
        // Grouping runs before the row filter, so the zero test sees summed amounts: entries of 10
        // and -10 for a listed code sum to 0 and the row is dropped.
        DataSet dataSet = queryDataSet.executeSql(ZYS_FB_SELECT_SQL);

        List<Map<String, Object>> maps = this.dataSet2ListMapForZys(dataSet, "tcret_ccxws_zys_fb", ZYS_FB_FIELDS, Collections.singletonList("jmse"));
        // Both data sets are closed once the rows have been copied into maps.
        dataSet.close();
        queryDataSet.close();
        return maps;
    }

    /**
     * DataSet结果转为List<Map<String, Object>>
     *
     * @param fields       字段集合，包括明细字段，除sbid
     * @param scale2Fields 转换两位金额字段字段集合
     */
    public List<Map<String, Object>> dataSet2ListMapForZys(DataSet dataSet, String entry, List<String> fields, List<String> scale2Fields) {
        // Each kept row yields one map with a key per field. zm becomes text through getZm, jmxzdm
        // joins number and name, dates are formatted, and amount fields named in scale2Fields are
        // rounded with BigDecimalUtil.setScale.
        List<Map<String, Object>> maps = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Map<String, Object> resultMap = new HashMap<>();
            Row row = dataSet.next();
            // The row is skipped when deduction number and name are both blank, or when the number
            // is listed in deductionNumbers and the rounded jmse is zero or below.
            if (((StringUtil.isBlank(row.getString("taxdeductionnumber")) && StringUtil.isBlank(row.getString("taxdeductionname"))) || (deductionNumbers.contains(row.getString("taxdeductionnumber")) && BigDecimalUtil.setScale(row.getBigDecimal("jmse")).compareTo(BigDecimal.ZERO) <= 0))) {
                continue;
            }
            for (String field : fields) {
                // Keys join entry and field with '#', e.g. "tcret_ccxws_zys_fb#sm".
                String key = String.format("%s#%s", entry, field);
                //资源税 特殊 子目 枚举值转文本
                if (Objects.equals("zm", field)) {
                    String zm = row.getString(field);
                    resultMap.put(key, getZm(zm));
                } else if("jmxzdm".equals(field)){
                    // A plain string join of number then name, with no separator between them.
                    resultMap.put(key, row.getString("taxdeductionnumber") + row.getString("taxdeductionname"));
                }else {
                    resultMap.put(key, row.get(field));
                }
                // 资源税 减免税性质代码特殊处理，不转 金额舍入和日期格式化
                if (!("jmxzdm".equals(field))) {
                    //时间字段格式化
                    if (row.get(field) instanceof Date) {
                        // Date columns such as startdate and enddate replace their raw value with
                        // the DateUtils.format text.
                        resultMap.put(key, DateUtils.format((Date) row.get(field)));
                        //金额保留两位小数
                    } else if (scale2Fields != null && scale2Fields.contains(field) && row.get(field) instanceof BigDecimal) {
                        // Only jmse is passed in scale2Fields here, so only it is rounded; zm is a
                        // string, so its getZm text is not overwritten.
                        resultMap.put(key, BigDecimalUtil.setScale(row.get(field)));
                    }
                }
            }
            maps.add(resultMap);
        }
        return maps;
    }

    /**
     * Maps the subitem codes yk and xk to localized text from ResManager; any other value, null
     * included, gives an empty string.
     */
    private static String getZm(String zm) {
        if("yk".equals(zm)){
            return ResManager.loadKDString("原矿", "ZysDetailFetchDataPlugin_0", "taxc-tcret");
        }else if("xk".equals(zm)){
            return ResManager.loadKDString("选矿", "ZysDetailFetchDataPlugin_1", "taxc-tcret");
        }

        return "";

    }
}
