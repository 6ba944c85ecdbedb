package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.resource.ResManager;

/**
 * Stand-in for the tax base module's app names, as the operation log shows them.
 */
public class TaxNameUtil {

    public static String getTaxName(String appId) {
        if ("tcret".equals(appId)) {
            return ResManager.loadKDString("财产和行为税", "TaxNameUtil_0", "taxc-bdtaxr");
        }
        return appId;
    }
}
