/*
 * Checks imported bills before they are saved. A bill without an org is logged against its start
 * row and removed from the batch. So is a bill whose org resolves to a tax organization that fails
 * the license check or the tax-main check. Bills that remain have each entry's bzndz set to 0
 * unless needInputBzndz accepts the entry's wrwlb, swrwzl and wrwpfljsff numbers.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class ExtendIImportPlugin extends BatchImportPlugin {

	/**
	 * Accepted wrwlb numbers for needInputBzndz; wrwpfljsffNumbers plays the same role for
	 * wrwpfljsff.
	 */
	private static final List<String> wrwlbNumbers = Arrays.asList("101", "102");
	private static final List<String> wrwpfljsffNumbers = Arrays.asList("201", "202", "203", "204");

	/**
	 * Supplies "number" as the default key field for the import.
	 */
	public String getDefaultKeyFields() {
		return "number";
	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// An explicit Iterator lets rejected bills be removed from billdatas during the loop,
		// which changes the list handed in by the caller.
		Iterator<ImportBillData> it = billdatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			JSONObject data = bill.getData();
			
			if (data.getJSONObject("org") == null) {
                logger.log(bill.getStartRowIndex(), ResManager.loadKDString("未找到组织字段",
                        "ExtendIImportPlugin_0", "taxc-tcret", new Object[0]));
                it.remove();
                continue;
            }
			
			// 组织是否被删除、被禁用
			String orgNumber = data.getJSONObject("org").getString("number");
			TaxResult<List<DynamicObject>> result = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(Collections.singletonList(orgNumber));
			// When the org number matches no tax organization, both checks are skipped and the
			// bill goes on to the entry step; only the first match is checked.
			if (EmptyCheckUtils.isNotEmpty(result.getData())) {
				DynamicObject taxorg = result.getData().get(0);
				// The check gets no view and a fixed app id of tcret; a true result rejects the
				// bill.
				boolean notAuthorize = LicenseCheckServiceHelper.check(taxorg.getLong("org.id"), null, "tcret");
				if(notAuthorize) {
					logger.log(bill.getStartRowIndex(), String.format(ResManager.loadKDString("%s组织未激活税务云许可。",
                            "ExtendIImportPlugin_1", "taxc-tcret", new Object[0]), orgNumber));
					it.remove();
					continue;
				}
				
				if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("org.id")).isSuccess()) {
					logger.log(bill.getStartRowIndex(), String.format(ResManager.loadKDString("税务组织未审核或不可用，无法引入数据：编码%s",
                            "ExtendIImportPlugin_2", "taxc-tcret", new Object[0]), orgNumber));
					it.remove();
					continue;
				}
			}
			
			JSONArray entryentity = data.getJSONArray("entryentity");
			for (int i = 0; i < entryentity.size(); i++) {
				JSONObject entry = entryentity.getJSONObject(i);

				// A missing base-data object yields an empty number, which needInputBzndz never
				// accepts, so that entry's bzndz is zeroed.
				String wrwlbNumber = entry.getJSONObject("wrwlb") != null ? entry.getJSONObject("wrwlb").getString("number") : "";
				String swrwzlNumber = entry.getJSONObject("swrwzl") != null ? entry.getJSONObject("swrwzl").getString("number") : "";
				String wrwpfljsffNumber = entry.getJSONObject("wrwpfljsff") != null ? entry.getJSONObject("wrwpfljsff").getString("number") : "";

				if (!needInputBzndz(wrwlbNumber, swrwzlNumber, wrwpfljsffNumber)) {
					// This overwrites any bzndz value the entry was imported with.
					entry.put("bzndz", 0);
				}
			}
		}
	}

	/**
	 * True only when all three hold: wrwlb is in wrwlbNumbers, swrwzl is non-empty and not "303",
	 * and wrwpfljsff is in wrwpfljsffNumbers. Example: ("101", "303", "201") fails on swrwzl, so
	 * bzndz becomes 0.
	 */
	private boolean needInputBzndz(String wrwlbNumber, String swrwzlNumber, String wrwpfljsffNumber) {
		return wrwlbNumbers.contains(wrwlbNumber) &&
				EmptyCheckUtils.isNotEmpty(swrwzlNumber) && !"303".equals(swrwzlNumber) &&
				wrwpfljsffNumbers.contains(wrwpfljsffNumber);
	}
}
