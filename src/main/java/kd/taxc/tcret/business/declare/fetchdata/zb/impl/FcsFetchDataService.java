/*
 * Builds main table and schedule one rows for urban land use tax and for property tax levied on
 * rent and on price. query turns the extend params into filters and picks one of four aggregation
 * SQLs. It runs the same filters against three summary entities, applies the SQL to each and
 * unions the results. DataSetUtils.dataSet2ListMap then maps the rows onto tcret_ccxws_zb_hb
 * fields using FIELDS and SCALE_2_AMOUNT_FIELDS.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

/**
 * Description 带出主表与附表一行表数据(城镇土地使用税、房产税 从租、从价计征)
 */
public class FcsFetchDataService implements IZbFetchDataService {

    /**
     * 合计查询主表结果
     */
    private static final String GROUP_SELECT_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,startdate,enddate,sl";
    /**
     * 合计查询主表结果(ynse需要除2)
     */
    private static final String GROUP_SELECT_HALF_YNSE_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse/2) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,startdate,enddate,sl";
    /**
     * 查询主表结果(不做合并)
     */
    private static final String SELECT_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,ynse,jmse,jsyj";
    /**
     * 按number分组合计查询主表结果(ynse需要除2)
     */
    private static final String NUMBER_GROUP_SELECT_HALF_YNSE_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse/2) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,number,startdate,enddate,sl";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        String detaildeclare = (String) bussinessParamsVo.getExtendParams().get("detaildeclare");
        String reliefPolicy = (String) bussinessParamsVo.getExtendParams().get("reliefPolicy");
        QFilter[] qFilters = buildQFilterList(sbbid, detaildeclare, reliefPolicy);
        // 分组字段sql
        String sql = getQuerySql(detaildeclare, reliefPolicy);

        // All three sources project the same column names so their results can be unioned. The
        // land source takes sm from landlevel and jsyj from taxbasis. The two property sources use
        // fixed localized sm texts, with jsyj taken from rent or from taxbasis.
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_pbt_tds_sum_tp", "1 as xh,'" + getTDS() + "' as taxtype,landlevel as sm,org,number,sjssqq as startdate,sjssqz as enddate,taxstandard as sl,currentpayable as ynse,taxlimit,currentjmamount as jmse,taxbasis as jsyj",
                qFilters, "skssqq asc");
        DataSet select1 = dataSet1.executeSql(sql);
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_pbt_fcs_hire_sum_tp", "2 as xh,'" + getFcs() + "' as taxtype,'" + getCZFCS() + "' as sm,org,number,sjssqq as startdate,sjssqz as enddate,taxrate as sl,currentpayable as ynse,taxlimit,currentjmamount as jmse,currental as jsyj",
                qFilters, "skssqq asc");
        DataSet select2 = dataSet2.executeSql(sql);
        DataSet dataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_pbt_fcs_price_sum_tp", "3 as xh,'" + getFcs() + "' as taxtype,'" + getCJFCS() + "' as sm,org,number,sjssqq as startdate,sjssqz as enddate,taxrate as sl,currentpayable as ynse,taxlimit,currentjmamount as jmse,taxbasis as jsyj",
                qFilters, "skssqq asc");
        DataSet select3 = dataSet3.executeSql(sql);
        // The constant xh of 1, 2 and 3 orders the output as land use tax, then rent-based, then
        // price-based property tax.
        DataSet orderedDataSet = select1.union(select2, select3).orderBy(new String[]{"xh asc"});
        return DataSetUtils.dataSet2ListMap(orderedDataSet, "tcret_ccxws_zb_hb", FIELDS, SCALE_2_AMOUNT_FIELDS);
    }

    /**
     * Always filters on sbbid; the isxgm filter is added only when detaildeclare is exactly "true"
     * and reliefPolicy is empty.
     */
    private QFilter[] buildQFilterList(Object sbbid, String detaildeclare,String reliefPolicy) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("sbbid", "=", sbbid));
        //明细申报且无优惠政策时,只带出isxgm为0的数据
        if ("true".equals(detaildeclare) && EmptyCheckUtils.isEmpty(reliefPolicy)) {
            // isxgm is compared with the string "0".
            qFilters.add(new QFilter("isxgm", "=", "0"));
        }
        return qFilters.toArray(new QFilter[0]);
    }

    /**
     * Chooses the aggregation by two switches: a non-blank reliefPolicy halves ynse, and a
     * detaildeclare of "true" keeps rows finer-grained.
     */
    private String getQuerySql(String detaildeclare, String reliefPolicy) {
        //有优惠政策时ynse按一半合计,明细申报时按number分组
        if (StringUtil.isNotBlank(reliefPolicy)){
            if ("true".equals(detaildeclare)){
                // Grouping also on number, which is not selected, keeps rows that differ only in
                // number apart. ynse is halved before summing, e.g. 100 and 60 in one group give
                // 80.
                return NUMBER_GROUP_SELECT_HALF_YNSE_SQL;
            }
            return GROUP_SELECT_HALF_YNSE_SQL;
        } else {
            //无优惠政策时,明细申报直接查询,否则合计
            if ("true".equals(detaildeclare)){
                // Detail declaration without relief returns each source row as is, with no
                // summing.
                return SELECT_SQL;
            }
            // Rows equal in xh, taxtype, sm, org, dates and rate are summed into one.
            return GROUP_SELECT_SQL;
        }
    }

    private static String getFcs() {
        return ResManager.loadKDString("房产税", "FcsFetchDataService_0", "taxc-tcret");
    }

    private static String getCZFCS() {
        return ResManager.loadKDString("从租计征", "FcsFetchDataService_1", "taxc-tcret");
    }

    private static String getCJFCS() {
        return ResManager.loadKDString("从价计征", "FcsFetchDataService_2", "taxc-tcret");
    }

    private static String getTDS() {
        return ResManager.loadKDString("城镇土地使用税", "FcsFetchDataService_3", "taxc-tcret");
    }
}
