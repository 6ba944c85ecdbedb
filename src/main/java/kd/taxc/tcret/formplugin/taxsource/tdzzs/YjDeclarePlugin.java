/*
 * Drives a land value-added tax prepayment declaration page whose declaration is chosen by a land
 * project (the tdzzsxm field) and a tax period. Choosing a project is allowed only after a tax
 * organisation is set, and the project list is limited to that organisation. Once the project,
 * start date and end date all hold values, each property change finds the declaration record for
 * that project, type and exact period, or creates a new id and bill number when there is none. The
 * id, bill number and dates go into the page cache, which queryNsrxx and the request setup read
 * later. Three control listeners, shared by all instances, are handed to the base declaration
 * plugin.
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

public class YjDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    private static final String TCRET_TDZZS_YJSYXX = "tcret_tdzzs_yjsyxx";
    /**
     * Built once when the class loads and shared by every instance, so each page gets the same
     * three listener objects in this order.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        controlListeners.add(new SyOrgListener());
        controlListeners.add(new XmListener());
        controlListeners.add(new SySkssqzListener());
    }

    public YjDeclarePlugin() {
        setControlListeners(controlListeners);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registered here so that beforeF7Select can check the organisation and filter the project
        // list before the picker opens.
        BasedataEdit contract = this.getControl("tdzzsxm");
        contract.addBeforeF7SelectListener(this);
    }

    @Override
    public String getTemplateType() {
        return "latyj";
    }

    @Override
    protected String[] getTaxLimits() {
        DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
        if (xm != null) {
            // Returns a one-element array holding the project's payment deadline text in place of
            // the base class limits.
            String taxlimit = xm.getString("paymentdeadline");
            return new String[]{taxlimit};
        } else {
            return super.getTaxLimits();
        }
    }

    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        // The tax source id is whatever doInLoadFromHyperLinkClick cached; if nothing was cached,
        // the null from the cache is passed on unchanged.
        requestModel.addBusinessValue("taxsourceid", getPageCache().get("taxsourceid"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxsourcetype", "tdm_tdzzs_clearing_unit");
        extendParams.put("taxsourceid", getPageCache().get("taxsourceid"));
        requestModel.setExtendParams(extendParams);
    }

    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // Opening from a hyperlink selects the project on the form and caches its id as a string
        // for setRequestModel.
        Long taxsourceid = nsrxx.getLong("taxsourceid");
        getModel().setValue("tdzzsxm", taxsourceid);
        getPageCache().put("taxsourceid", String.valueOf(taxsourceid));
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        // The reset item is not passed to the base click handling; the reset itself runs in
        // afterDoOperation once the bar_reset operation completes.
        if ("bar_reset".equals(key)) {
        } else {
            super.itemClick(evt);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("bar_reset".equals(key)) {
            super.reset();
        } else {
            super.afterDoOperation(afterDoOperationEventArgs);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("tdzzsxm".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an organisation the project list could not be filtered, so the picker is
            // cancelled and a tip is shown.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织", "YjDeclarePlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Only projects whose taxorg equals the chosen organisation's id are listed.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxorg", "=", org.getLong("id")));
        }
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        DynamicObject xm = (DynamicObject) getModel().getValue("tdzzsxm");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        // Reacts to a change of any property, but does nothing until the project and both period
        // dates are filled.
        if (xm == null || skssqq == null || skssqz == null) {
            return;
        }
        Long sbbid;
        String billno;
        String operationStatus = "read";
        boolean refresh = false;
        QFilter q1 = new QFilter("taxsourceid", "=", xm.getLong("id"));
        QFilter q2 = new QFilter("type", "=", "latyj");
        QFilter q3 = new QFilter("skssqq", "=", skssqq);
        QFilter q4 = new QFilter("skssqz", "=", skssqz);
        // All four filters must match, so the same project with a different period start or end
        // finds no record.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno", new QFilter[]{q1, q2, q3, q4});
        // With no existing record the page opens editable and refreshed, using a newly generated
        // id and bill number; with a record it opens read-only under the stored id and number.
        if (nsrxx == null) {
            operationStatus = "edit";
            refresh = true;
            sbbid = DeclareServiceHelper.generateSBBId(TCRET_TDZZS_YJSYXX);
            billno = DeclareServiceHelper.generateSBBNo(TCRET_TDZZS_YJSYXX);
        } else {
            sbbid = nsrxx.getLong("id");
            billno = nsrxx.getString("billno");
        }
        getModel().setValue("declarenumber", billno);
        // These cache entries must be written before showInnerPage, since queryNsrxx and other
        // page logic read sbbid and the dates from the cache.
        getPageCache().put("sbbid", String.valueOf(sbbid));
        getPageCache().put("sbbbillno", billno);
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        getPageCache().put("skssqz", DateUtils.format(skssqz));
        showInnerPage(refresh, operationStatus);
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // The method's arguments are ignored; the record is loaded only by the sbbid most recently
        // cached in afterPropertyChanged.
        return YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
    }

}
