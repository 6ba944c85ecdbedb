/*
 * Builds resource tax rows for a declaration from the tcret_zys_collect_tp entries tied to sbbid,
 * summing amounts per tax item, levy, period and rate. When taxlimit is "single", only collect
 * records whose skssqq falls on or before the declare month date are read; otherwise every period
 * of sbbid is included. The grouped data set is passed to DataSetUtils.dataSet2ListMapForZys under
 * the same "tcret_ccxws_zb_hb" key prefix that the environmental tax rows use.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

/**
 * 资源税取数逻辑
 *
 */
public class ZysFetchDataService implements IZbFetchDataService {


    private final static List<String> ZYS_FIELDS = Lists.newArrayList("taxtype", "sm", "sl", "startdate", "enddate", "jsyj", "ynse", "jmse", "yjse");
    /**
     * Sums ynse, jmse, jsxssl, jsxse and yjse per group; levy, jsxssl and jsxse are produced here
     * even though ZYS_FIELDS does not list them.
     */
    private static final String ZYS_SELECT_SQL = "select xh,taxtype,sm,startdate,enddate,sl,levy,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsxssl) as jsxssl,sum(jsxse) as jsxse,sum(yjse) as yjse  group by xh,taxtype,sm,levy,startdate,enddate,sl";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        String declaremonth = (String) bussinessParamsVo.getExtendParams().get("declaremonth");
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        // Compares skssqq against the declare month string parsed to a Date; it is applied only on
        // the single path.
        QFilter declaremonthFilter = new QFilter("skssqq","<=", DateUtils.stringToDate(declaremonth));
        String taxlimit = (String) bussinessParamsVo.getExtendParams().get("taxlimit");
        DataSet queryDataSet;
        if ("single".equals(taxlimit)) {
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp",
                    "7 as xh,'" + getZYS() + "' as taxtype,entryentity.taxitem.taxitem as sm,skssqq as startdate,skssqz as enddate,entryentity.levy as levy,entryentity.taxrate as sl,entryentity.ynse as ynse,entryentity.jmse as jmse," +
                            "entryentity.yjse as yjse,entryentity.jsxssl as jsxssl,entryentity.jsxse as jsxse", new QFilter[]{qFilter, declaremonthFilter}, "skssqq asc");
        } else {
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_zys_collect_tp",
                    "7 as xh,'" + getZYS() + "' as taxtype,entryentity.taxitem.taxitem as sm,skssqq as startdate,skssqz as enddate,entryentity.levy as levy,entryentity.taxrate as sl,entryentity.ynse as ynse,entryentity.jmse as jmse," +
                            "entryentity.yjse as yjse,entryentity.jsxssl as jsxssl,entryentity.jsxse as jsxse", new QFilter[]{qFilter}, "skssqq asc");
        }
        // Grouping merges entry lines from different collect records that share tax item, levy,
        // period and rate; xh 7 and the taxtype label are constants, so they never split a group.
        DataSet dataSet = queryDataSet.executeSql(ZYS_SELECT_SQL);
        return DataSetUtils.dataSet2ListMapForZys(dataSet, "tcret_ccxws_zb_hb", ZYS_FIELDS, SCALE_2_AMOUNT_FIELDS);
    }

    /**
     * Localized resource tax label used as the taxtype column value, loaded by key with the
     * Chinese text as the default.
     */
    private static String getZYS() {
        return ResManager.loadKDString("资源税", "ZysFetchDataService_0", "taxc-tcret", new Object[0]);
    }

}
