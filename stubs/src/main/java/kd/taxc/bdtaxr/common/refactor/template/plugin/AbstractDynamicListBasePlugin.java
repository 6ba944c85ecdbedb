package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * Stand-in for the tax base module's report fetch plug-in base: the declaration report calls
 * query with its extend params and shows the rows (maps keyed "entry#field") it returns.
 */
public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
