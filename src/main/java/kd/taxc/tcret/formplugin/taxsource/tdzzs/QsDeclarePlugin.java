/*
 * Declaration report page that ties a declaration to a tdzzsxm project under the chosen tax
 * organization. The constructor installs the shared static listener list. Once the project and
 * both period dates are set, afterPropertyChanged finds the tcvat_nsrxx record of type latqs for
 * the project or generates a new id and bill number. It caches them with the dates in the page
 * cache and shows the inner page in edit mode. setRequestModel and queryNsrxx later read those
 * cached values.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.QsSkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.QsXmListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;

public class QsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
	private static final String TCRET_TDZZS_QSSYXX = "tcret_tdzzs_qssyxx";

	/**
	 * Static and filled once in the static block, so every instance shares the same three listener
	 * objects.
	 */
	private static List<IControlListener> controlListeners = new ArrayList<>();

	static {
		controlListeners.add(new SyOrgListener());
		controlListeners.add(new QsXmListener());
		controlListeners.add(new QsSkssqzListener());
	}

	public QsDeclarePlugin() {
		setControlListeners(controlListeners);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here makes beforeF7Select run when the tdzzsxm picker opens.
		BasedataEdit contract = getControl("tdzzsxm");
		contract.addBeforeF7SelectListener(this);
	}

	public String getTemplateType() {
		return "latqs";
	}

	protected void setRequestModel(DeclareRequestModel requestModel) {
		// The cached taxsourceid is sent both as a business value and in the extend params,
		// together with the source type.
		requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
		Map<String, Object> extendParams = new HashMap<>();
		extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");// 来源单据类型-注意保持与实体名称一致
		extendParams.put("taxsourceid", getPageCache().get("taxsourceid"));// 来源单据编号（来源单据id）
		requestModel.setExtendParams(extendParams);
	}

	protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
		Long taxsourceid = nsrxx.getLong("taxsourceid");
		// Opening from a hyperlink restores the project from the saved record and caches its id
		// for setRequestModel.
		this.getModel().setValue("tdzzsxm", taxsourceid);
		getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
	}

	public boolean initModelValue(boolean orgChange, String orgId) {
		return false;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("bar_reset".equals(key)) {// 重置按钮不走父类点击处理
			return;
		}
		super.itemClick(evt);
	}

	/**
	 * The reset operation calls the base class reset instead of the normal post-operation
	 * handling; because itemClick skips bar_reset, reset is acted on only here.
	 */
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String key = afterDoOperationEventArgs.getOperateKey();
		if ("bar_reset".equals(key)) { // 重置申报
			super.reset();
		} else {
			super.afterDoOperation(afterDoOperationEventArgs);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("tdzzsxm".equals(evt.getProperty().getName())) {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// Without an org the picker is cancelled, since the project list is filtered by that
			// org's id.
			if (org == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择税务组织",
                        "QsDeclarePlugin_0", "taxc-tcret", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Only projects whose taxorg equals the selected org's id are listed.
			formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));
		}
	}

	/**
	 * Runs on every property change but acts only once the project and both dates are non-null.
	 */
	public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
		DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
		Date skssqq = (Date) getModel().getValue("skssqq");
		Date skssqz = (Date) getModel().getValue("skssqz");
		if (xm == null || skssqq == null || skssqz == null) {
			return;
		}

		QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
		// The lookup matches project and template type only, not the dates, so changing the period
		// reuses the same record id and bill number.
		QFilter q2 = new QFilter("type", "=", getTemplateType());
		DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[] { q1, q2 });
		Long sbbid;
		String billno;
		if (nsrxx == null) {
			// With no existing record, a new id and bill number are generated under
			// tcret_tdzzs_qssyxx.
			sbbid = DeclareServiceHelper.generateSBBId(TCRET_TDZZS_QSSYXX);
			billno = DeclareServiceHelper.generateSBBNo(TCRET_TDZZS_QSSYXX);
		} else {
			sbbid = nsrxx.getLong("id");
			billno = nsrxx.getString("billno");
		}
		this.getModel().setValue("declarenumber", billno);
		// queryNsrxx reads sbbid back from this cache entry.
		getPageCache().put("sbbid", String.valueOf(sbbid));
		getPageCache().put("sbbbillno", billno);

		getPageCache().put("skssqq", DateUtils.format(skssqq));
		getPageCache().put("skssqz", DateUtils.format(skssqz));
		// The page is always refreshed in edit mode; WpxsDeclarePlugin opens an existing record
		// read-only instead.
		showInnerPage(true, "edit");
	}

	protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
		// All four parameters are ignored; the record is found only by the sbbid cached in
		// afterPropertyChanged.
		return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
	}
}
