package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Stand-in for the tax base module's licence-checked import base. There is no licence server
 * here: every row's org is refused, so every row is logged and dropped before saving.
 */
public abstract class AbstractLicenseCheckBatchImportPlugin extends BatchImportPlugin {

    public abstract String getAppId();

    /** Appends the licence refusal of the org to the row's message. */
    public static void checkOrg(String orgNumber, StringBuilder message, String appId) {
        message.append(String.format("%s: %s", orgNumber, LicenseCheckServiceHelper.refusal()));
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        Iterator<ImportBillData> it = billDatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            JSONObject org = bill.getData().getJSONObject("org");
            StringBuilder message = new StringBuilder();
            checkOrg(org == null ? "" : org.getString("number"), message, getAppId());
            logger.log(bill.getStartIndex(), message.toString()).fail();
            it.remove();
        }
    }
}
