/*
 * A dialog that lets the user pick a tax organization, tax office and declaration date, and shows
 * the matching stamp duty tax source rows before a declaration form is generated. When the form
 * opens, it picks a default organization, fills that organization's tax office and loads the grid.
 * Any change to the organization, tax office or declaration date reloads the grid through
 * refreshEntryEntity, which reads its filters back from the model. Clicking OK needs at least one
 * grid row. It then returns the organization id, tax office id and declaration date to the parent
 * view, closes the dialog and records the operation.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBillPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;

public class GenerateSbbDialogPlugin extends AbstractLicenseCheckBillPlugin {

    private static final String ORG = "org";
	private static final String TAXOFFICE = "taxoffice";
	private static final String DECLAREDATE = "declaredate";
	/**
	 * Each source row's columns are copied into the grid row's property of the same name, so the
	 * queried objects and the entry must share these keys.
	 */
	private static final String FIELDS = "taxitem,subtaxitem,skssqq,skssqz,declaretype,taxation,verifybasis,ynse,deductioncode";

	@Override
	public void registerListener(EventObject e) {
		// Only btnok is registered, so click runs its logic without checking which control fired.
		addClickListeners("btnok");
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// 通过当前操作人获取可用的税务组织，如果没有可用的税务组织则提示
		TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
		List<Long> orgIds = taxResult.getData();
		// Returning here leaves the organization and grid empty, so a later OK click stops at the
		// empty-grid tip.
		if (EmptyCheckUtils.isEmpty(orgIds)) {
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "GenerateSbbDialogPlugin_0", "taxc-tcret"));
			return;
		}
		// 如果当前组织在可用的税务组织内则默认当前组织，否则默认第一个税务组织
		Long orgId = RequestContext.get().getOrgId();
		// Example: if the current organization is 100 and the usable list is [5, 7], the default
		// becomes 5.
		if (!orgIds.contains(orgId)) {
			orgId = orgIds.get(0);
		}
		// 根据当前组织获取票税联动税务组织上的主管税务机关
		TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
		getModel().setValue(ORG, orgId);
		// Without a tax main record the organization is still set, but the tax office and grid are
		// left as they are.
		if (result.getData() != null) {
			DynamicObject taxoffice = result.getData().getDynamicObject(TAXOFFICE);
			getModel().setValue(TAXOFFICE, taxoffice);
			refreshEntryEntity();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (ORG.equals(name)) {
			DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();
			// A cleared organization gives 0, which skips the license check but still drives the
			// lookup and grid refresh below.
			long orgId = org != null ? org.getLong("id") : 0;
			if (org != null) {
				// check returns true when the organization is not licensed; both fields are then
				// cleared and the grid is not reloaded.
				boolean notAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), "tcret");
				if (notAuthorize) {// 未授权
					getModel().setValue(ORG, null);
					getModel().setValue(TAXOFFICE, null);
					return;
				}
			}
			DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
			if (taxMain != null) {
				getModel().setValue(TAXOFFICE, taxMain.get(TAXOFFICE));
			} else {
				getModel().setValue(TAXOFFICE, null);
			}
			refreshEntryEntity();
		} else if (TAXOFFICE.equals(name) || DECLAREDATE.equals(name)) {
			refreshEntryEntity();
		}
	}

	private void refreshEntryEntity() {
		DynamicObject entity = getModel().getDataEntity();
		// The _id columns hold the selected base-data ids, and are 0 when nothing is selected.
		long orgId = entity.getLong("org_id");
		long taxofficeId = entity.getLong("taxoffice_id");
		Date declaredate = entity.getDate("declaredate");
		List<DynamicObject> dynamicObjects = YhsTaxSourceServiceHelper.queryYhsTaxSource(orgId, taxofficeId, declaredate);
		// 查询后刷新分录显示
		getModel().deleteEntryData("entryentity");
		// The rows are filled in init mode, and updateView afterwards is needed for the new rows
		// to appear on screen.
		getModel().beginInit();
		for (DynamicObject dynamicObject : dynamicObjects) {
			int row = getModel().createNewEntryRow("entryentity");
			for (String field : FIELDS.split(",")) {
				getModel().setValue(field, dynamicObject.get(field), row);
			}
		}
		getModel().endInit();
		getView().updateView("entryentity");
	}
	
	@Override
	public void click(EventObject evt) {
		int rowCount = getModel().getEntryRowCount("entryentity");
		if (rowCount == 0) {
            getView().showTipNotification(ResManager.loadKDString("印花税税源中可供申报的数据为空，无法生成申报表。", "GenerateSbbDialogPlugin_1", "taxc-tcret"));
			return;
		}
		// 返回参数，生成申报表并关闭
		Map<String, Object> custom = new HashMap<>();
		DynamicObject dataEntity = getModel().getDataEntity();
		// The ids are passed as strings and the date is passed as-is, under the keys the parent
		// reads.
		custom.put("orgid", dataEntity.getString("org_id"));
		custom.put("taxoffice", dataEntity.getString("taxoffice_id"));
		custom.put("declaremonth", dataEntity.getDate("declaredate"));
		getView().returnDataToParent(custom);
		// Data is returned to the parent before the dialog closes; the operation is logged after
		// closing.
		getView().close();
        String operateName = ResManager.loadKDString("确定", "GenerateSbbDialogPlugin_2", "taxc-tcret");
        String operateDescription = ResManager.loadKDString("生成申报表成功", "GenerateSbbDialogPlugin_3", "taxc-tcret");
		OperatorDialogUtils.operateDialog("ccxws", "tcret_yhs_tax_source_info", operateName, operateDescription);
	}
}
