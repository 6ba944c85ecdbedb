/*
 * Declaration report page of type latwp that ties a declaration to a tdzzsxm project under the
 * chosen tax organization. It differs from QsDeclarePlugin in three ways. The project's
 * paymentdeadline serves as the tax limit. Existing tcvat_nsrxx records are matched on project,
 * type and both period dates. A found record opens read-only, while a new one opens editable with
 * a refresh. The page cache carries taxsourceid, sbbid, the bill number and the dates between
 * afterPropertyChanged, setRequestModel and queryNsrxx.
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
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SyOrgListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.SySkssqzListener;
import kd.taxc.tcret.formplugin.taxsource.tdzzs.listener.XmListener;

public class WpxsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
	private static final String TDM_TDZZS_WPXSSWDJ = "tdm_tdzzs_wpxsswdj";
	/**
	 * 声明该申报单特殊逻辑
	 */
	private static List<IControlListener> controlListeners = new ArrayList<>();

	static {
		// The constructor installs this list on every instance; this page uses XmListener and
		// SySkssqzListener alongside SyOrgListener.
		controlListeners.add(new SyOrgListener());
		controlListeners.add(new XmListener());
		controlListeners.add(new SySkssqzListener());
	}

	public WpxsDeclarePlugin() {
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
		return "latwp";
	}

	/**
	 * 申报截止日期
	 */
	@Override
	protected String[] getTaxLimits() {
		// With a project chosen, its paymentdeadline is the only deadline returned; otherwise the
		// base class supplies the limits.
		DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
		if (xm != null) {
			String taxlimit = xm.getString("paymentdeadline");
			return new String[] { taxlimit };
		}
		return super.getTaxLimits();
	}

	protected void setRequestModel(DeclareRequestModel requestModel) {
		requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
		// The same cached id is sent under both taxsourceid and latprojectid.
		requestModel.addBusinessValue("latprojectid", getPageCache().get("taxsourceid"));

		Map<String, Object> extendParams = new HashMap<>();
		extendParams.put("taxsourceid", getPageCache().get("taxsourceid"));
		extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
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
                        "WpxsDeclarePlugin_0", "taxc-tcret", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Only projects whose taxorg equals the selected org's id are listed.
			formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));
		}
	}

	public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
		String name = args.getProperty().getName();
		// A change to skssqq alone triggers nothing; other changes, such as skssqz, run the lookup
		// once the project and both dates are set.
		if ("skssqq".equals(name)) {
			return;
		}
		DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
		Date skssqq = (Date) getModel().getValue("skssqq");
		Date skssqz = (Date) getModel().getValue("skssqz");
		if (xm == null || skssqq == null || skssqz == null) {
			return;
		}

		String operationStatus = "read";
		boolean refresh = false;
		QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
		QFilter q2 = new QFilter("type", "=", "latwp");
		// The dates must match exactly, so a new period finds no record and gets a fresh id and
		// bill number.
		QFilter q3 = new QFilter("skssqq", "=", skssqq);
		QFilter q4 = new QFilter("skssqz", "=", skssqz);
		DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[] { q1, q2, q3, q4 });
		Long sbbid;
		String billno;
		if (nsrxx == null) {
			// Only a newly generated declaration is refreshed and editable; an existing one is
			// shown read-only without a refresh.
			operationStatus = "edit";
			refresh = true;
			// New ids and bill numbers are generated under tdm_tdzzs_wpxsswdj.
			sbbid = DeclareServiceHelper.generateSBBId(TDM_TDZZS_WPXSSWDJ);
			billno = DeclareServiceHelper.generateSBBNo(TDM_TDZZS_WPXSSWDJ);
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
		showInnerPage(refresh, operationStatus);
	}

	protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
		// All four parameters are ignored; the record is found only by the sbbid cached in
		// afterPropertyChanged.
		return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
	}
}
