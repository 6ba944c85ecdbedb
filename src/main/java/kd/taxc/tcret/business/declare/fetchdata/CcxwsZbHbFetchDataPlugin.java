/*
 * Merges rows from several fetch-data services into one list for the main table and schedule one.
 * A static list fixes which services run and in what order. query walks that list and appends each
 * service's rows in turn, so property and land tax rows come first and resource tax rows come
 * last. When the extend params carry no sbbid, no service is called and an empty list is returned.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.CcsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.FcsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.HbsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.QsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssQSFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.TdzssYjFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.YhsFetchDataService;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.ZysFetchDataService;

/**
 * Description 带出主表与附表一分析税源表(合并)
 */
public class CcxwsZbHbFetchDataPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Built once in the static block and shared by every instance; the order of the add calls is
     * the order of the rows in the result.
     */
    private static List<IZbFetchDataService> services = new ArrayList<>();

    static {
        services.add(new FcsFetchDataService());
        services.add(new YhsFetchDataService());
        services.add(new HbsFetchDataService());
        services.add(new CcsFetchDataService());
        services.add(new QsFetchDataService());
        services.add(new TdzssFetchDataService());
        services.add(new TdzssYjFetchDataService());
        services.add(new TdzssQSFetchDataService());
        services.add(new ZysFetchDataService());
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> maps = new ArrayList<>();
        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        // Without an sbbid, no service is asked to query on a null id; the list simply stays
        // empty.
        if (sbbid != null) {
            for (IZbFetchDataService service : services) {
                maps.addAll(service.query(bussinessParamsVo));
            }
        }
        return maps;
    }
}
