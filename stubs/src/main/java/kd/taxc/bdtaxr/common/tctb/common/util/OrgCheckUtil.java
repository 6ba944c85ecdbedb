package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Stand-in for the tax base module's org checks. Each answers true when the check fails, and
 * then shows its message on the view when asked to. They decide from the store: the org
 * (bos_org; an enable of "0" disables it) and its tax main. The licence check always fails.
 */
public class OrgCheckUtil {

    private static boolean fail(IFormView view, boolean showMessage, String message) {
        if (showMessage && view != null) {
            view.showErrorNotification(message);
        }
        return true;
    }

    public static boolean orgEnable(IFormView view, Long orgId, boolean showMessage) {
        DynamicObject org = orgId == null ? null : QueryServiceHelper.queryOne("bos_org", "id,enable",
                new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null || "0".equals(org.getString("enable"))) {
            return fail(view, showMessage, ResManager.loadKDString("组织不存在或已禁用。", "OrgCheckUtil_0", "taxc-bdtaxr"));
        }
        return false;
    }

    private static DynamicObject taxcMain(String orgId) {
        return orgId == null || orgId.trim().isEmpty() ? null : TaxcMainDataServiceHelper.loadTaxcMain(Long.valueOf(orgId));
    }

    public static boolean checkTaxcMainEnable(IFormView view, String orgId, boolean showMessage) {
        if (taxcMain(orgId) == null) {
            return fail(view, showMessage, ResManager.loadKDString("税务组织未审核或不可用。", "OrgCheckUtil_1", "taxc-bdtaxr"));
        }
        return false;
    }

    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean showMessage) {
        DynamicObject main = taxcMain(orgId);
        if (main == null || !main.getBoolean("istaxpayer")) {
            return fail(view, showMessage, ResManager.loadKDString("该组织不是纳税主体。", "OrgCheckUtil_2", "taxc-bdtaxr"));
        }
        return false;
    }

    public static boolean taxCategoryEnable(String orgId, IFormView view, String appId, String taxCategory, boolean showMessage) {
        DynamicObject main = taxcMain(orgId);
        if (main == null || main.getDynamicObjectType().getProperty(taxCategory) == null || !main.getBoolean(taxCategory)) {
            return fail(view, showMessage, ResManager.loadKDString("该组织未启用此税种。", "OrgCheckUtil_3", "taxc-bdtaxr"));
        }
        return false;
    }

    /** The licence check: always fails. */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appId, String taxCategory) {
        return LicenseCheckServiceHelper.check(orgId, view, appId);
    }
}
