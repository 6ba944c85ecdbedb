package kd.taxc.bdtaxr.common.util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;

/**
 * Stand-in for the tax base module's taxpayer attribute helpers, read from the tax main
 * (registertype, taxpayertype, xxwlqy) and the taxpayer change records.
 */
public class TaxBaseDataUtils {

    /** Registration types of individual businesses. */
    private static final List<String> GTGSH = Arrays.asList("410", "411", "412", "413");

    /**
     * The relief policy of the org in the period: "gtgsh" for an individual business, "xgmnsr"
     * for a small-scale taxpayer (by the change record in force, else the tax main), "xxwlqy" for
     * a small low-profit enterprise, otherwise "".
     */
    public static String getReliefPolicyType(Long orgId, Date start, Date end, boolean withChangeRecord) {
        DynamicObject main = TaxcMainDataServiceHelper.loadTaxcMain(orgId);
        if (main == null) {
            return "";
        }
        if (GTGSH.contains(main.getString("registertype.number"))) {
            return "gtgsh";
        }
        DynamicObject change = withChangeRecord ? OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgId), start, end) : null;
        String taxpayerType = change != null ? change.getString("taxpayertype") : main.getString("taxpayertype");
        if ("xgmnsr".equals(taxpayerType)) {
            return "xgmnsr";
        }
        return "1".equals(queryQysdsXxwlqy(orgId, start, end, change, main)) ? "xxwlqy" : "";
    }

    /** The tax main's small low-profit enterprise flag: "1" or "0". */
    public static String checkXxwlqyByTaxMainInfo(DynamicObject taxMain) {
        return "1".equals(taxMain.getString("xxwlqy")) ? "1" : "0";
    }

    /** The small low-profit enterprise flag of the period: "1", "0", or "" when unknown. */
    public static String queryQysdsXxwlqy(Long orgId, Date start, Date end, DynamicObject changeRecord, DynamicObject taxMain) {
        String flag = taxMain == null ? null : taxMain.getString("xxwlqy");
        return flag == null ? "" : flag;
    }
}
