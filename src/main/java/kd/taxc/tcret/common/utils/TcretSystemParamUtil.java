/*
 * Reads two boolean parameters of the tcret app for an org through the shared system parameter
 * helper, each under a fixed parameter name.
 */
package kd.taxc.tcret.common.utils;

import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * 财产和行为税应用参数
 */
public class TcretSystemParamUtil {

    private static final String APP = "tcret";

    /**
     * 变更当月生效：true 时变更从变更当月起生效，否则从次月起
     */
    public static Boolean getChangeEffectCurrentMonth(Long orgId) {
        return SystemParamUtil.getZeroDeclareParameter(APP, "changeeffectcurrentmonth", orgId);
    }

    /**
     * 明细申报
     */
    public static Boolean getDetailDeclare(Long orgId) {
        return SystemParamUtil.getZeroDeclareParameter(APP, "detaildeclare", orgId);
    }
}
