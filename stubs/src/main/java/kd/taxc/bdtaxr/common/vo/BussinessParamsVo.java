package kd.taxc.bdtaxr.common.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tax base module's report fetch parameters: the report's extend params (sbbid,
 * declaremonth, taxlimit, ...).
 */
public class BussinessParamsVo {

    private Map<String, Object> extendParams = new HashMap<>();

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
