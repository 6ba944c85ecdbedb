package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the tax base module's tax org accessors (on a record of
 * TaxcOrgDataServiceHelper).
 */
public class TaxOrgUtil {

    public static String getUnifiedsocialcode(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString("unifiedsocialcode");
    }

    public static String getTaxpayer(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString("taxpayer");
    }
}
