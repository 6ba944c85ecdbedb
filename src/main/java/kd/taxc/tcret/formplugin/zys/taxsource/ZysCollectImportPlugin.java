/*
 * Validates each row of a tax-source collection import batch, then passes the remaining rows to
 * the platform's batch save. save loads the enabled tax-source registrations and the deduction
 * policies once. It runs validBillData on each row, which appends every problem it finds to that
 * row's message. A row with any message is logged as failed at its start index and removed from
 * the batch. The header check matches the row's organization, tax office and tax-source numbers
 * against a registration. The entry checks control which amounts may be filled for each levy mode
 * and deduction policy, and every entry row is also tagged with an import data source.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBatchImportPlugin;
import kd.taxc.tcret.business.zys.ZysService;

public class ZysCollectImportPlugin extends BatchImportPlugin {
    protected ApiResult save(final List<ImportBillData> rowdatas, final ImportLogger logger) {
        // Both lookups are fetched once per batch and shared by the validation of every row, so no
        // query runs per row.
        final DynamicObjectCollection zysRegister = ZysService.queryZysRegisterEnable();
        final DynamicObjectCollection deductions = ZysService.queryTaxdeduction();
        final Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()){
            // A fresh builder per row keeps one row's errors out of the next row's log entry.
            final StringBuilder message = new StringBuilder();
            final ImportBillData importBillData = it.next();
            this.validBillData(importBillData, message, zysRegister, deductions);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(importBillData.getStartIndex(), message.toString()).fail();
                // Removing through the iterator drops the failed row from rowdatas, so super.save
                // only receives rows that passed.
                it.remove();
            }
            // mark every entry row as coming from an import
            final JSONObject data = importBillData.getData();
            final JSONArray entryentity = data.getJSONArray("entryentity");
            for (int i = 0; i < entryentity.size(); ++i) {
                final JSONObject entry = entryentity.getJSONObject(i);
                entry.put("datasource", "import");
            }
        }
        return super.save(rowdatas, logger);
    }

    private void validBillData(final ImportBillData importBillData, final StringBuilder message, final DynamicObjectCollection zysRegister, final DynamicObjectCollection deductions) {
        final JSONObject data = importBillData.getData();
        final JSONObject orgJsonObject = data.getJSONObject("org");
        final JSONObject taxofficeJsonObject = data.getJSONObject("taxoffice");
        final JSONObject taxsourceJsonObject = data.getJSONObject("taxsource");
        final Date skssqq = data.getDate("skssqq");
        final Date skssqz = data.getDate("skssqz");
        // A row missing any of these header values skips all checks below, so its message stays
        // empty and the row is kept.
        if (orgJsonObject == null || taxofficeJsonObject == null || taxsourceJsonObject == null || skssqq == null || skssqz == null) {
            return;
        }
        // A missing number becomes an empty string, so the equals calls in the registration match
        // below cannot throw on it.
        final String orgNumber = (orgJsonObject.getString("number") != null) ? orgJsonObject.getString("number") : "";
        // The license check is given the same message builder, so anything it appends fails the
        // row just like the checks below.
        AbstractLicenseCheckBatchImportPlugin.checkOrg(orgNumber, message, "tcret");
        final String taxofficeNumber = (taxofficeJsonObject.getString("number") != null) ? taxofficeJsonObject.getString("number") : "";
        final String taxsourceNumber = (taxsourceJsonObject.getString("number") != null) ? taxsourceJsonObject.getString("number") : "";
        // A registration matches only when three numbers agree: its org number, its tax office
        // number, and its own number compared with the row's tax-source number.
        final Optional<DynamicObject> result = zysRegister.stream().filter(register -> orgNumber.equals(register.getString("org.number")) && taxofficeNumber.equals(register.getString("taxoffice.number")) && taxsourceNumber.equals(register.getString("number"))).findFirst();
        if (!result.isPresent()) {
            message.append(String.format(ResManager.loadKDString("“税源编号”和“税源登记信息”中的“税务组织”、“税务机关”中不匹配。", "ZysCollectImportPlugin_1", "taxc-tcret", new Object[0])));
        }
        final JSONArray entryentity = data.getJSONArray("entryentity");
        for (int j = 0; j < entryentity.size(); ++j) {
            final JSONObject entry = entryentity.getJSONObject(j);
            final String levy = entry.getString("levy");
            final BigDecimal gjsl = entry.getBigDecimal("gjsl");
            final BigDecimal jmsxssl = entry.getBigDecimal("jmsxssl");
            final BigDecimal xse = entry.getBigDecimal("xse");
            final BigDecimal gjje = entry.getBigDecimal("gjje");
            final BigDecimal yzf = entry.getBigDecimal("yzf");
            final BigDecimal jmsxse = entry.getBigDecimal("jmsxse");
            final JSONObject taxdeduction = entry.getJSONObject("taxdeduction");
            // Amounts are tested with checkField, so 0 or 0.00 counts as unfilled: levy cjjz with
            // gjsl 5 adds this error, while gjsl 0 does not. Messages report j + 1, so the first
            // entry appears as row 1.
            if ("cjjz".equals(levy) && (this.checkField(gjsl) || this.checkField(jmsxssl))) {
                message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，税目的计征方式为“从价计征”，无需填写“准予扣减的外购应税产品购进数量”、“减免税销售数量”。", "ZysCollectImportPlugin_2", "taxc-tcret", new Object[0]), j + 1));
            } else if ("cljz".equals(levy) && (this.checkField(xse) || this.checkField(gjje) || this.checkField(yzf) || this.checkField(jmsxse))) {
                message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，税目的计征方式为“从量计征”，无需填写“销售额”、“准予扣减的外购应税产品购进金额”、“准予扣除的运杂费”、“减免税销售额”。", "ZysCollectImportPlugin_3", "taxc-tcret", new Object[0]), j + 1));
            }
            // Without a deduction policy code, a nonzero reduced sales amount or quantity is
            // rejected, while null or zero values pass.
            if (taxdeduction == null) {
                if (this.checkField(jmsxse) || this.checkField(jmsxssl)) {
                    message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，“减免政策代码”为空，无需填写“减免税销售额”、“减免税销售数量”。", "ZysCollectImportPlugin_4", "taxc-tcret", new Object[0]), j + 1));
                }
            } else {
                final String taxdeductionNumber = taxdeduction.getString("number");
                // The code is valid only if a loaded policy has the same number and
                // ZysService.isEffectiveDate accepts the row's period against that policy's start
                // and end dates.
                final Optional<DynamicObject> deductionResult = deductions.stream().filter(deduction -> deduction.getString("number").equals(taxdeductionNumber) && ZysService.isEffectiveDate(skssqq, skssqz, deduction.getDate("startDate"), deduction.getDate("endDate"))).findFirst();
                if (!deductionResult.isPresent()) {
                    message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，该“减免政策代码”无效，请重新填写。", "ZysCollectImportPlugin_5", "taxc-tcret", new Object[0]), j + 1));
                }
                // With a policy code, both the reduced amount and the reduced quantity must be
                // present, though a value of zero passes these two checks.
                if (jmsxse == null) {
                    message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，“减免政策代码”不为空时，须写“减免税销售额”的值。", "ZysCollectImportPlugin_6", "taxc-tcret", new Object[0]), j + 1));
                }
                if (jmsxssl == null) {
                    message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，“减免政策代码”不为空时，须写“减免税销售数量”的值。", "ZysCollectImportPlugin_7", "taxc-tcret", new Object[0]), j + 1));
                }
                // these deduction policy codes may not be chosen on import
                if (Lists.newArrayList(new String[] { "06049901", "06049902", "06049903" }).contains(taxdeductionNumber)) {
                    message.append(String.format(ResManager.loadKDString("“单据体”第“%d”行，该“减免政策代码”不可选择，请重新填写。", "ZysCollectImportPlugin_8", "taxc-tcret", new Object[0]), j + 1));
                }
            }
        }
    }

    /**
     * Returns true only for a non-null value that is not zero. The value is compared, not its
     * scale, so 0.00 counts as empty too.
     */
    private boolean checkField(final BigDecimal field) {
        return field != null && BigDecimal.ZERO.compareTo(field) != 0;
    }
}
