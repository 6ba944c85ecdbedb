/*
 * Declares the single query operation that fetch services implement, plus the shared field lists
 * they pass on when grouped rows are turned into maps.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 主表与附表一取数服务，返回行的key为 tcret_ccxws_zb_hb#字段
 */
public interface IZbFetchDataService {

    /**
     * The fields copied into each returned row; xh is grouped on but is not in this list.
     */
    List<String> FIELDS = Lists.newArrayList("taxtype", "sm", "sl", "startdate", "enddate", "jsyj", "ynse", "jmse");

    /**
     * Passed as the scale-2 amount list; it includes yjse, which FIELDS does not.
     */
    List<String> SCALE_2_AMOUNT_FIELDS = Lists.newArrayList("jsyj", "ynse", "jmse", "yjse");

    List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
