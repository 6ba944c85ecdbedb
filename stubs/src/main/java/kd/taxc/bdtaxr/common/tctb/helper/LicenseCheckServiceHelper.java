package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * Stand-in for the tax base module's licence service. There is no licence server here: every
 * check refuses, whatever the org, app or setting. A true answer means "not licensed" (or
 * "logged out"); with a view the refusal is shown on it.
 */
public class LicenseCheckServiceHelper {

    public static String refusal() {
        return ResManager.loadKDString("组织未激活税务云许可，无法使用该功能。", "LicenseCheckServiceHelper_0", "taxc-bdtaxr");
    }

    public static boolean check(Long orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(refusal());
        }
        return true;
    }

    public static boolean check(String orgId, IFormView view, String appId) {
        return check((Long) null, view, appId);
    }

    public static boolean checkOrgIsLogout(long orgId, IFormView view) {
        return check(orgId, view, null);
    }
}
