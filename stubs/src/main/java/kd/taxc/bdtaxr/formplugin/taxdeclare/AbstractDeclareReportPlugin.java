/*
 * Subclasses supply the template type and may override hooks for tax limits, request fields,
 * org-driven initialization and post-change work. When the page is opened with sbbid,
 * afterCreateNewData caches it and looks up the matching tcvat_nsrxx by org, template type and
 * period. It fills the page fields between beginInit and endInit and opens the inner report,
 * editable only for bill status A. Save and calc build a request from the page cache and call
 * generateSbb. On success they reopen the inner report, which is refreshed only for calc.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the tax base module's declaration page base. The page has the fields org, skssqq and
 * skssqz; the declaration it shows is kept in the page cache (sbbid, sbbbillno, skssqq, skssqz) and
 * opened as the inner report form bdtaxr_declare_report in the container "reportpanel".
 * Opened with the custom param sbbid (a link from a declaration record tcvat_nsrxx) it loads that
 * declaration. The toolbar's bar_save and bar_calc send the declaration to the declaration service.
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin {

    private static final String INNER_REPORT = "bdtaxr_declare_report";
    private static final String INNER_PANEL = "reportpanel";
    private static final List<String> PAGE_FIELDS = Arrays.asList("org", "skssqq", "skssqz");

    private List<IControlListener> controlListeners = new ArrayList<>();

    protected void setControlListeners(List<IControlListener> controlListeners) {
        this.controlListeners = controlListeners;
    }

    public abstract String getTemplateType();

    protected String[] getTaxLimits() {
        return new String[]{"month"};
    }

    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
    }

    /** Returns true when the plug-in has set the page's values itself. */
    public boolean initModelValue(boolean orgChange, String orgId) {
        return false;
    }

    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
    }

    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,org,skssqq,skssqz,billstatus",
                new QFilter[]{new QFilter("org", "=", orgId == null ? 0L : Long.valueOf(orgId)), new QFilter("type", "=", templateType),
                        new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)), new QFilter("skssqz", "=", DateUtils.stringToDate(enddate))});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object sbbid = params.get("sbbid");
        if (sbbid == null) {
            initModelValue(false, orgId());
            return;
        }
        getPageCache().put("sbbid", String.valueOf(sbbid));
        DynamicObject nsrxx = queryNsrxx(orgId(), getTemplateType(), Objects.toString(params.get("skssqq"), null),
                Objects.toString(params.get("skssqz"), null));
        if (nsrxx == null) {
            return;
        }
        getModel().beginInit();
        getModel().setValue("org", nsrxx.get("org"));
        getModel().setValue("skssqq", nsrxx.getDate("skssqq"));
        getModel().setValue("skssqz", nsrxx.getDate("skssqz"));
        getModel().endInit();
        getPageCache().put("sbbbillno", nsrxx.getString("billno"));
        getPageCache().put("skssqq", DateUtils.format(nsrxx.getDate("skssqq")));
        getPageCache().put("skssqz", DateUtils.format(nsrxx.getDate("skssqz")));
        doInLoadFromHyperLinkClick(nsrxx);
        showInnerPage(false, "A".equals(nsrxx.getString("billstatus")) ? "edit" : "read");
    }

    /**
     * Runs the listeners, then afterPropertyChanged with the last change type a listener gave, for a
     * change of the page's own fields or one a listener claims (not for values it sets itself, such
     * as the declaration number).
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("org".equals(e.getProperty().getName())) {
            initModelValue(true, orgId());
        }
        // When several listeners answer, the last non-null type wins.
        String changetype = null;
        for (IControlListener listener : controlListeners) {
            String type = listener.propertyChanged(getView(), e, getTaxLimits());
            if (type != null) {
                changetype = type;
            }
        }
        if (changetype != null || PAGE_FIELDS.contains(e.getProperty().getName())) {
            afterPropertyChanged(e, changetype);
        }
    }

    public void showInnerPage(boolean refresh, String status) {
        IPageCache cache = getPageCache();
        Map<String, Object> params = new HashMap<>();
        params.put("sbbid", cache.get("sbbid"));
        params.put("billno", cache.get("sbbbillno"));
        params.put("skssqq", cache.get("skssqq"));
        params.put("skssqz", cache.get("skssqz"));
        params.put("orgid", orgId());
        params.put("templatetype", getTemplateType());
        params.put("refresh", refresh);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(INNER_REPORT);
        parameter.setStatus("edit".equals(status) ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(INNER_PANEL);
        parameter.setCustomParams(params);
        getView().showForm(parameter);
    }

    /** Opens the declaration again, recomputed from its sources, for editing. */
    public void reset() {
        if (StringUtils.isNotBlank(getPageCache().get("sbbid"))) {
            showInnerPage(true, "edit");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (!"bar_save".equals(key) && !"bar_calc".equals(key)) {
            return;
        }
        IPageCache cache = getPageCache();
        if (StringUtils.isBlank(cache.get("sbbid"))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择申报的所属期", "AbstractDeclareReportPlugin_0", "taxc-bdtaxr"));
            return;
        }
        boolean calc = "bar_calc".equals(key);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(Long.valueOf(cache.get("sbbid")));
        requestModel.setOrgId(orgId() == null ? null : Long.valueOf(orgId()));
        requestModel.setBillNo(cache.get("sbbbillno"));
        requestModel.setTemplateType(getTemplateType());
        requestModel.setSkssqq(cache.get("skssqq"));
        requestModel.setSkssqz(cache.get("skssqz"));
        requestModel.setOperation(calc ? "calc" : "save");
        requestModel.setRefresh(calc);
        setRequestModel(requestModel);
        String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService", "generateSbb",
                new Object[]{SerializationUtils.toJsonString(requestModel)});
        DeclareResponseModel response = SerializationUtils.fromJsonString(result, DeclareResponseModel.class);
        if (StringUtils.isNotBlank(response.getErrorMessage())) {
            getView().showErrorNotification(response.getErrorMessage());
            return;
        }
        getView().showSuccessNotification(ResManager.loadKDString("操作成功", "AbstractDeclareReportPlugin_1", "taxc-bdtaxr"));
        showInnerPage(calc, "edit");
    }

    /**
     * Returns null when no org is chosen, which queryNsrxx turns into org 0 and the request into a
     * null org id.
     */
    private String orgId() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        return org == null ? null : org.getString("id");
    }
}
