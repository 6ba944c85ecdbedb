package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's app parameters, kept in the store (entity
 * bdtaxr_sysparam: app, org, paramkey, paramvalue). A parameter that is not kept is off.
 */
public class SystemParamUtil {

    public static boolean getZeroDeclareParameter(String app, String key, long orgId) {
        DynamicObject param = QueryServiceHelper.queryOne("bdtaxr_sysparam", "paramvalue", new QFilter[]{
                new QFilter("app", "=", app), new QFilter("paramkey", "=", key), new QFilter("org", "=", orgId)});
        return param != null && ("true".equals(param.getString("paramvalue")) || "1".equals(param.getString("paramvalue")));
    }
}
