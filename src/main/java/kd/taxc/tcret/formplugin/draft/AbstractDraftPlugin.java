/*
 * Base form plugin for a tax accrual draft bill. When the form opens, or the tax organization,
 * accounting organization, tax office, collection date or source type changes, it fills default
 * organization fields and checks that the organization is enabled and passes the plan check. It
 * then either reopens the saved draft for that key in the current form or computes fresh
 * entryentity rows. Computation queries declaration items through a provider chosen by the view's
 * entity id, keeps those inside the plan window held in the page cache, runs the engine through
 * DraftServiceHelpler and copies the chosen fields into rows. The source details are cached under
 * sourceids so that a successful save can write the draft id and amounts back to them. For entity
 * ids other than tcret_ccs_taxdraft it also derives the isxxwlqy flag, and changing that flag runs
 * the recalc operation.
 */
package kd.taxc.tcret.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimension;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.draft.DraftCalculateServiceFactory;
import kd.taxc.tcret.business.draft.DraftServiceHelpler;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * Subclasses provide the category passed to every plan check through getBaseTaxCategory, and
 * produce rows by overriding the four-argument calcDraftDetails hook. This plugin listens to F7
 * selection on the organization fields so it can restrict or cancel those lookups.
 */
public abstract class AbstractDraftPlugin extends AbstractLicenseCheckFormPlugin implements TcretDraftConstant,
        ProvisionDimension, BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(AbstractDraftPlugin.class);

    /**
     * Custom parameters copied onto the model fields of the same name when a new record is
     * created. Keys whose value is null are skipped, so an org already set by setTaxOrg survives
     * when the caller passes none.
     */
    private List<String> paramKeys = Arrays.asList("org", "accountorg", "taxoffice", "collectiondate", "isxxwlqy", "sourcetype");

    /**
     * 个体工商户登记类型编码
     */
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));

    private static final Map<String, Long> itemMap = new HashMap<>();

    static {
        itemMap.put("xgmnsr", 789806550519688192L);
        itemMap.put("gtgsh", 1381170168142543875L);
        itemMap.put("xxwlqy", 1381170168142542852L);
    }

    /**
     * The order matters. setTaxOrg runs first so that an org custom parameter can still overwrite
     * the default. The method stops before any defaulting or loading if org is empty, fails the
     * enable check or fails the plan check. For example, when showBillForm reopens the form in
     * add-new mode with all four key fields, accountorg is present, so setBaseField is skipped and
     * the passed values are kept; isxxwlqy is recomputed and loadData runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.setTaxOrg();
        for (String paramKey : paramKeys) {
            if (params.get(paramKey) != null) {
                this.getModel().setValue(paramKey, params.get(paramKey));
            }
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        if (taxOrg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "FcsDraftPlugin_1", "taxc-tcret", new Object[0]));
            return;
        }

        // A true result clears org and ends set-up. propertyChanged applies the same rule to a
        // newly chosen org.
        if (this.checkTaxOrgEnable(taxOrg.getLong("id"))) {
            this.getModel().setValue("org", null);
            return;
        }

        // A true result means checkPlan has already cleared accountorg and taxoffice and disabled
        // accountorg, so nothing more should run.
        if (this.checkPlan(getBaseTaxCategory(), taxOrg)) {
            return;
        }

        if (params.get("accountorg") == null) {
            this.setBaseField();
        }
        this.setXxwlqy();
        this.loadData();
    }

    /**
     * Thin wrapper over OrgCheckUtil.orgEnable with the current view and the flag true. Every
     * caller treats true as the signal to clear org.
     */
    private boolean checkTaxOrgEnable(long orgid) {
        return OrgCheckUtil.orgEnable(this.getView(), orgid, true);
    }

    /**
     * Recomputes isxxwlqy from the declaration items of the current key. It is skipped for
     * tcret_ccs_taxdraft, for which showBillForm and loadData also leave isxxwlqy out of the
     * custom params. Precondition: org must be set, because taxOrg is dereferenced without a check
     * once accountorg and taxoffice are present.
     */
    private void setXxwlqy(){
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
        // 核算组织或税务机关未带出时，由后续必录校验提示
        if (accountorg == null || taxoffice == null) {
            return;
        }
        if (!"tcret_ccs_taxdraft".equals(this.getEntityName())) {
            DynamicObjectCollection items = this.getItems(taxOrg.getLong("id"),
                    accountorg.getLong("id"), taxoffice.getLong("id"), (Date) this.getModel().getValue("collectiondate"));
            refreshXxwlqy(items);
        }
    }

    /**
     * Default org. The SELECT_ORG_ID custom parameter wins. Otherwise the current organization
     * from RequestContext is used, but only when the main tax data service reports success with
     * true for it. If neither applies, org stays empty unless paramKeys supplies it, and
     * afterCreateNewData then shows its error.
     */
    private void setTaxOrg() {
        Object selectOrgId = this.getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
        if (Objects.nonNull(selectOrgId)) {
            this.getModel().setValue("org", selectOrgId);
        } else {
            long orgId = RequestContext.get().getOrgId();
            TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
            if (taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
                this.getModel().setValue("org", orgId);
            }
        }
    }

    /**
     * Keeps org editable after every bind, including drafts reopened in edit mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getView().setEnable(true, "org");
    }

    /**
     * Registers this plugin for F7 selection on org and accountorg so that beforeF7Select can
     * filter or cancel those lookups. It also routes the recalc and save item clicks through the
     * base class helper.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxorgEdit = this.getView().getControl("org");
        BasedataEdit accountorgEdit = this.getView().getControl("accountorg");
        taxorgEdit.addBeforeF7SelectListener(this);
        accountorgEdit.addBeforeF7SelectListener(this);
        // 绑定操作按钮事件
        this.addItemClickListeners("recalc", "save");
    }

    /**
     * Only the first change-set entry is read. A new non-null org is checked for enable state and
     * plan before the defaults are refilled and the form is redirected. Clearing org triggers
     * nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if ("org".equals(name) && newValue != null) {
            if (this.checkTaxOrgEnable(((DynamicObject) newValue).getLong("id"))) {
                this.getModel().setValue("org", null);
                return;
            }

            if (this.checkPlan(getBaseTaxCategory(), (DynamicObject) newValue)) {
                return;
            }
            // setBaseField runs before showBillForm so that the redirect uses the new
            // organization's default accounting organization and tax office, not the previous
            // ones.
            this.setBaseField();
            this.showBillForm();
        }

        // These key fields only redirect. showBillForm shows a notice and returns until all four
        // key fields are filled.
        if ("accountorg".equals(name) || "taxoffice".equals(name) || "collectiondate".equals(name) || "sourcetype".equals(name)) {
            this.showBillForm();
        }

        // Changing the flag reruns recalc. Its afterDoOperation branch clears the rows and
        // recomputes them, and calcDraftDetails reads the new flag value.
        if ("isxxwlqy".equals(name)) {
            this.getView().invokeOperation("recalc");
        }

        super.propertyChanged(e);
    }

    /**
     * The accounting-organization lookup is limited to enabled organizations related to the chosen
     * tax organization. With no tax organization, both the accountorg and taxoffice lookups are
     * cancelled with a notice.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("accountorg".equals(name)) {
            Object org = this.getModel().getValue("org");
            if (Objects.isNull(org)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入税务组织。", "FcsDraftPlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
                return;
            }
            long taxOrgId = ((DynamicObject) org).getLong("id");
            // Related accounting organization ids come from the org relation service. They feed an
            // id-in filter that is combined with enable = 1.
            List<Long> ids = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId).getData();
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", ids);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }

        if ("taxoffice".equals(name)) {
            Object org = this.getModel().getValue("org");
            if (Objects.isNull(org)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入税务组织。", "FcsDraftPlugin_0", "taxc-tcret", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Blocks save and submit when entryentity has no rows, so an empty draft is never persisted.
     * Every other operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (entryentity.size() <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("计税底稿不能为空。", "FcsDraftPlugin_6", "taxc-tcret", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Reacts only to successful operations. recalc rebuilds the rows; save writes the draft id and
     * amounts back to the cached source details.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("recalc".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
            Date collectionDate = (Date) this.getModel().getValue("collectiondate");

            // When a key field is missing, accountorg is re-enabled so the user can fill it in,
            // because an earlier failed checkPlan may have disabled it.
            if (this.checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
                this.getView().setEnable(true, "accountorg");
                return;
            }

            // The plan is checked again here because the collection date may have changed since
            // the form was created.
            if (this.checkPlan(getBaseTaxCategory(), taxOrg)) {
                return;
            }

            // The rows are cleared directly on the data entity, and calcDraftData clears them
            // again. updateView afterwards refreshes the grid with the recomputed rows.
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            entryentity.clear();
            this.calcDraftData(taxOrg, taxoffice.getLong("id"), collectionDate);
            this.getView().updateView();
        }

        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // sourceids holds the Base64-serialized source detail list cached by the last
            // computation in this page. When it is blank, nothing is written back.
            String idstr = this.getPageCache().get("sourceids");
            if (StringUtil.isNotBlank(idstr)) {
                Object id = this.getModel().getValue("id");
                List<DynamicObject> sourceDetailList = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(idstr);
                DynamicObjectCollection entryentity = (DynamicObjectCollection) this.getModel().getValue("entryentity");
                // value是明细行
                Map<Long, DynamicObject> sourcedetailidMap = entryentity.stream().collect(Collectors.toMap(k -> k.getLong("sourcedetailid"), v -> v, (k1, k2) -> k1));
                sourceDetailList.forEach(e -> {
                    // 回写底稿id
                    e.set("draftid", id);
                    // Details with no matching row get only the draft id. isxgm details are an
                    // example: setValue never turns them into rows and records their id in
                    // xgmsourcedetailid, not sourcedetailid.
                    DynamicObject object = sourcedetailidMap.get(e.getLong("id"));
                    if (object != null) {
                        e.set("ybtse", object.getBigDecimal("ybtse"));
                        e.set("paidtaxes", object.getBigDecimal("paidtaxes"));
                    }
                });
                // 更新数据库
                SaveServiceHelper.save(sourceDetailList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Redirects the current form to the draft for the key org, accountorg, taxoffice and
     * collectiondate, plus sourcetype for tcret_ccs_taxdraft. If queryDraft finds a saved draft it
     * opens in edit mode; otherwise a new bill opens in add-new mode. Ids rather than objects are
     * passed, and afterCreateNewData copies them back through paramKeys.
     */
    private void showBillForm() {

        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
        Date collectionDate = (Date) this.getModel().getValue("collectiondate");

        if (this.checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
            return;
        }

        Map<String, Object> customParams = new HashMap<>(8);
        // For entities other than tcret_ccs_taxdraft, sourceType stays empty and queryDraft
        // receives an empty source type.
        String sourceType = "";
        if ("tcret_ccs_taxdraft".equals(this.getEntityName())) {
            sourceType = this.getModel().getDataEntity().getString("sourcetype");
            customParams.put("sourcetype", sourceType);
        }

        Long orgId = taxOrg.getLong("id");
        Long accountOrgId = accountOrg.getLong("id");
        Long taxofficeId = taxoffice.getLong("id");
        DynamicObject draftObject = DraftServiceHelpler.queryDraft(this.getEntityName(), orgId, accountOrgId, taxofficeId, collectionDate, sourceType);

        customParams.put("org", orgId);
        customParams.put("accountorg", accountOrgId);
        customParams.put("taxoffice", taxofficeId);
        customParams.put("collectiondate", collectionDate);
        if (!"tcret_ccs_taxdraft".equals(this.getEntityName())) {
            customParams.put("isxxwlqy", this.getModel().getValue("isxxwlqy"));
        }
        if (draftObject != null) {
            Long pkId = draftObject.getLong("id");
            // The "modify" lock on the current bill id is released before the saved draft is shown.
            this.releaseMutex();
            PageShowCommon.showBill(ShowType.InCurrentForm, this.getEntityName(), pkId, this.getView(), customParams, OperationStatus.EDIT);
        } else {
            // The lock is released in the add-new branch too, because the form is replaced in both
            // cases.
            this.releaseMutex();
            PageShowCommon.showBill(ShowType.InCurrentForm, this.getEntityName(), null, this.getView(), customParams, OperationStatus.ADDNEW);
        }
    }

    /**
     * Returns true when DraftServiceHelpler.check rejects the org, category and collection date.
     * The fields are cleared between beginInit and endInit so the clearing does not fire
     * propertyChanged and start another redirect. updateView then shows the cleared values. On
     * success, accountorg is re-enabled.
     */
    private boolean checkPlan(Long category, DynamicObject taxOrg) {
        Date collectionDate = (Date) this.getModel().getValue("collectiondate");
        if (!DraftServiceHelpler.check(this.getView(), taxOrg, category, collectionDate)) {
            this.getModel().beginInit();
            this.getView().setEnable(false, "accountorg");
            this.getModel().setValue("accountorg", null);
            this.getModel().setValue("taxoffice", null);
            this.getModel().endInit();
            this.getView().updateView();
            return true;
        }
        this.getView().setEnable(true, "accountorg");
        return false;
    }

    /**
     * Defaults accountorg and taxoffice from the tax organization. Among related accounting
     * organizations, the one flagged isDefault wins; otherwise the first in the list is used. With
     * no relation, the tax organization itself is used if filterOrgDuty with duty "10" returns it.
     * If it does not, the method returns early, leaving taxoffice and the changed flag untouched.
     */
    private void setBaseField() {

        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        long taxOrgId = taxOrg.getLong("id");

        Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationTaxToAccount(taxOrgId, true);
        List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
        if (!CollectionUtils.isEmpty(orglist)) {
            // The cast unboxes isDefault, so every relation map must carry a non-null isDefault
            // value.
            Optional<HashMap<String, Object>> first = orglist.stream().filter(o -> (boolean) o.get("isDefault")).findFirst();
            if (first.isPresent()) {
                HashMap<String, Object> orgObj = first.get();
                this.getModel().setValue("accountorg", orgObj.get("orgId"));
            } else {
                this.getModel().setValue("accountorg", orglist.get(0).get("orgId"));
            }
        } else {
            List<?> list = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(taxOrgId), "10");
            if (ObjectUtils.isEmpty(list)) {
                // 该税务组织不是核算组织且未绑定核算组织
                return;
            }
            this.getModel().setValue("accountorg", taxOrgId);
        }

        // The tax office comes from the taxpayer main record. It is set only when the query
        // succeeds and returns data.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(taxOrgId);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue("taxoffice", result.getData().getLong("taxoffice.id"));
        }

        //重置数据changed
        this.getModel().setDataChanged(false);

    }

    /**
     * If any key field is missing, the rows are deleted and a notice is shown. Otherwise a saved
     * draft for the key is opened in edit mode in the current form. Here the custom params carry
     * the DynamicObjects themselves, where showBillForm passes ids. With no saved draft, the rows
     * are computed on the new record.
     */
    private void loadData() {

        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
        Date collectionDate = (Date) this.getModel().getValue("collectiondate");

        if (this.checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }

        String sourceType = "";
        if ("tcret_ccs_taxdraft".equals(this.getEntityName())) {
            sourceType = this.getModel().getDataEntity().getString("sourcetype");
        }

        Long orgId = taxOrg.getLong("id");
        Long accountOrgId = accountOrg.getLong("id");
        Long taxofficeId = taxoffice.getLong("id");
        DynamicObject draftObject = DraftServiceHelpler.queryDraft(this.getEntityName(), orgId, accountOrgId, taxofficeId, collectionDate, sourceType);

        if (draftObject != null) {
            Long pkId = draftObject.getLong("id");
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("org", taxOrg);
            customParams.put("accountorg", accountOrg);
            customParams.put("taxoffice", taxoffice);
            customParams.put("collectiondate", collectionDate);
            if (!"tcret_ccs_taxdraft".equals(this.getEntityName())) {
                customParams.put("isxxwlqy", this.getModel().getValue("isxxwlqy"));
            }
            PageShowCommon.showBill(ShowType.InCurrentForm, this.getEntityName(), pkId, this.getView(), customParams, OperationStatus.EDIT);
        } else {
            //根据申报明细计算计提底稿数据
            this.calcDraftData(taxOrg, taxofficeId, collectionDate);
        }

    }

    /**
     * Returns true and shows a notice for the first missing field, checked in the order tax org,
     * accounting org, tax office, collection date. Only one notice appears even when several
     * fields are missing.
     */
    private boolean checkMustField(DynamicObject taxOrg, DynamicObject accountOrg, DynamicObject taxoffice, Date collectionDate) {
        if (taxOrg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入税务组织。", "FcsDraftPlugin_0", "taxc-tcret", new Object[0]));
            return true;
        }
        if (accountOrg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织。", "FcsDraftPlugin_3", "taxc-tcret", new Object[0]));
            return true;
        }
        if (taxoffice == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入税务机关。", "FcsDraftPlugin_4", "taxc-tcret", new Object[0]));
            return true;
        }
        if (collectionDate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入采集时间。", "FcsDraftPlugin_5", "taxc-tcret", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Takes the model's data entity, clears entryentity, calls the calcDraftDetails hook and logs
     * the elapsed milliseconds. taxOrg and taxofficeId are passed on unchecked, because both
     * callers run checkMustField first.
     */
    private void calcDraftData(DynamicObject taxOrg, Long taxofficeId, Date collectionDate) {
        DynamicObject draftObj = this.getModel().getDataEntity(true);
        //清空计提底稿明细
        DynamicObjectCollection detailList = draftObj.getDynamicObjectCollection("entryentity");
        detailList.clear();
        long start = System.currentTimeMillis();
        this.calcDraftDetails(draftObj, taxOrg, taxofficeId, collectionDate);
        long end = System.currentTimeMillis();
        logger.info("计算计提底稿明细成功，耗时：" + (end - start));
    }

    /**
     * Hook with an empty body here, so a subclass that does not override it gets no rows. The
     * six-argument overload below holds the shared steps.
     */
    public void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
    }

    /**
     * Shared computation. It queries the declaration items, keeps those inside the plan window
     * whose taxtype equals the argument, and runs the engine for them. It then caches the
     * resulting source details under sourceids and fills rows from them. selectField is a
     * comma-separated list of field names copied from each source detail.
     */
    void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate, String taxtype, String selectField) {
        long orgid = taxorg.getLong("id");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        //获取当前月份的所有所得项目
        DynamicObjectCollection items = this.getItems(orgid, accountOrg.getLong("id"), taxofficeId, collectionDate);
        //过滤出当前月份不在计划期间的数据；并筛选对应税目数据
        List<DynamicObject> enableItems = this.filterEnableData(taxtype, items);
        // When no item survives the filter, the method returns before the engine call, the cache
        // write and any row fill.
        if (CollectionUtils.isEmpty(enableItems)) {
            return;
        }
        String isxxwlqy = "";
        // isxxwlqy is read only for tax types that do not start with ccs; for the others an empty
        // string is passed to the engine.
        if (!taxtype.startsWith("ccs")) {
            isxxwlqy = (String) this.getModel().getValue("isxxwlqy");
        }
        Long accountOrgId = draftObj.getDynamicObject("accountorg").getLong("id");
        //根据所得项目调用引擎计算接口,获取所有数据
        List<DynamicObject> sourceDetailList = DraftServiceHelpler.getDataByRunEngine(enableItems, this.getEntityName(), orgid, taxofficeId, collectionDate, isxxwlqy, accountOrgId);
        // 缓存源明细数据，保存后回写
        this.getPageCache().put("sourceids", SerializationUtils.serializeToBase64(sourceDetailList));
        //填充到计提底稿
        DynamicObjectCollection detailList = draftObj.getDynamicObjectCollection("entryentity");
        this.setValue(detailList, sourceDetailList, selectField);
    }

    /**
     * The plan window comes from the page cache keys planstartdate and planenddate, and a blank
     * start date gives an empty result. An item is kept when its skssqq is on or after the start,
     * neither skssqq nor skssqz falls after the end (if an end is set), and its taxtype equals the
     * argument. Example: with a window from January to June, an item covering April to June is
     * kept, and one covering April to September is dropped.
     */
    private List<DynamicObject> filterEnableData(String taxtype, DynamicObjectCollection items) {
        String planstartdate = this.getPageCache().get("planstartdate");
        String planenddate = this.getPageCache().get("planenddate");
        List<DynamicObject> enableItems = new ArrayList<>(8);
        if (StringUtil.isBlank(planstartdate)) {
            return enableItems;
        }

        for (DynamicObject item : items) {
            Date skssqq = item.getDate("skssqq");//申报期起
            Date skssqz = item.getDate("skssqz");//申报期止

            Date startdate = DateUtils.stringToDate2(planstartdate);
            if (skssqq.compareTo(startdate) < 0) {
                continue;
            }
            if (StringUtil.isNotBlank(planenddate)) {
                Date enddate = DateUtils.stringToDate2(planenddate);
                if (skssqq.compareTo(enddate) > 0 || skssqz.compareTo(enddate) > 0) {
                    continue;
                }
            }
            if (taxtype.equals(item.getString("taxtype"))) {
                enableItems.add(item);
            }

        }
        return enableItems;
    }

    /**
     * isxgm details never become rows. They are grouped by org, number and the formatted skssqq
     * and skssqz. Each other detail with the same key gets their currentjmamount sums added to its
     * own before its fields are copied.
     */
    protected void setValue(DynamicObjectCollection detailList, List<DynamicObject> sourceDetailList, String selectField) {
        Map<String, List<DynamicObject>> isxgm = sourceDetailList.stream().filter(e -> e.getBoolean("isxgm")).collect(Collectors.groupingBy(e -> e.getString("org") + e.getString("number") +
                DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));

        DynamicObject currency = DraftServiceHelpler.getCurrency();
        for (DynamicObject dynamicObject : sourceDetailList) {
            if (dynamicObject.getBoolean("isxgm")) {
                continue;
            }
            DynamicObject detail = detailList.addNew();
            List<DynamicObject> dynamicObjectList = isxgm.get(dynamicObject.getString("org") + dynamicObject.getString("number") +
                    DateUtils.format(dynamicObject.getDate("skssqq")) + DateUtils.format(dynamicObject.getDate("skssqz")));
            if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                // Example: a detail with currentjmamount 100 and two matching isxgm details with
                // 20 and 30 ends at 150. Its row's xgmsourcedetailid is the id of the first isxgm
                // detail in the group.
                BigDecimal sumCurrentjmamount = dynamicObjectList.stream().map(d -> d.getBigDecimal("currentjmamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // 累加小规模减免额
                dynamicObject.set("currentjmamount", dynamicObject.getBigDecimal("currentjmamount").add(sumCurrentjmamount));
                detail.set("xgmsourcedetailid", dynamicObjectList.get(0).getLong("id"));
            }
            for (String field : selectField.split(",")) {
                detail.set(field, dynamicObject.get(field));
            }
            detail.set("sourcedetailid", dynamicObject.getLong("id"));
            detail.set("currency", currency);
            detail.set("paidtaxes", BigDecimal.ZERO);
            // ybtse is currentpayable minus currentjmamount as they stand on the row, so both
            // should be among the selectField names. With 500 and 150, ybtse is 350. paidtaxes
            // always starts at zero and can be changed by the user before save.
            detail.set("ybtse", detail.getBigDecimal("currentpayable").subtract(detail.getBigDecimal("currentjmamount")));
        }
    }

    /**
     * Builds the query map with orgid and taxoffice as strings, accountorgid as a Long and
     * declaremonth as the formatted collection date. It then asks the ServiceProvider registered
     * for the view's entity id for its declaration-item list service.
     */
    private DynamicObjectCollection getItems(Long orgid, Long accountOrgId, Long taxofficeId, Date collectionDate) {
        //获取本次所得项目采集表数据
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("orgid", String.valueOf(orgid));
        customParams.put("accountorgid", accountOrgId);
        customParams.put("taxoffice", String.valueOf(taxofficeId));
        customParams.put("declaremonth", DateUtils.format(collectionDate));
        ServiceProvider serviceProvider = DraftCalculateServiceFactory.getProviderServiceMap(this.getEntityName());
        return serviceProvider.createDeclareItemListService().queryList(customParams);
    }

    private List<DynamicObject> getDataByRunEngine(List<DynamicObject> items, Long orgid, Long taxofficeId, Date collectionDate, String taxtype) {

        AbstractEngine abstractEngine = DraftCalculateServiceFactory.getService(this.getEntityName());
        CcsEngineServiceImpl ccsEngineServiceImpl = new CcsEngineServiceImpl();
        List<DynamicObject> detailList = new ArrayList<>(8);

        //获取税务组织
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
        Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgid);

        for (DynamicObject item : items) {
            Date skssqq = item.getDate("skssqq");//申报期起
            Date skssqz = item.getDate("skssqz");//申报期止
            String itemTaxtype = item.getString("taxtype");
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgid, skssqq, skssqz, true);
            EngineModel model = new EngineModel(taxorg.getString("id"), DateUtils.format(skssqq), DateUtils.format(skssqz));

            //传递限额参数
            String taxlimit = item.getString("taxlimit");
            model.addCustom("taxlimit", taxlimit);
            model.addCustom("declaremonth", collectionDate);
            model.addCustom("taxoffice", String.valueOf(taxofficeId));
            model.addCustom("sbbid", 0L);
            //变更当月生效
            model.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
            DynamicObject[] sourceObjects = itemTaxtype.startsWith("ccs") ? ccsEngineServiceImpl.queryData(model, CcsTypeEnum.getByTaxType(itemTaxtype)) :
                    abstractEngine.queryData(model, FcsTypeEnum.getByTaxType(taxtype));
            List<DynamicObject> dynamicObjects = new ArrayList<>();
            List<DynamicObject> originalList = new ArrayList<>();
            for (DynamicObject sourceObject : sourceObjects) {
                //填充数据
                List<DynamicObject> dynamicObjectList = itemTaxtype.startsWith("ccs") ? Collections.singletonList(ccsEngineServiceImpl.initialObj(sourceObject, CcsTypeEnum.getByTaxType(itemTaxtype), model)) :
                        abstractEngine.initialObj(taxorg, sourceObject, FcsTypeEnum.getByTaxType(taxtype), model);
                if (null == dynamicObjectList) {
                    continue;
                }
                if (!taxtype.startsWith("ccs")) {
                    dynamicObjectList.forEach(d -> d.set("sourceid", sourceObject));
                }
                dynamicObjects.addAll(dynamicObjectList);
                originalList.addAll(dynamicObjectList);
            }
            if (!itemTaxtype.startsWith("ccs")) {
                //是否享受小微企业 1:是 0：否
                if ("1".equals(this.getModel().getValue("isxxwlqy"))) {
                    model.addCustom("reliefPolicy", "xxwlqy");
                } else if (("0".equals(this.getModel().getValue("isxxwlqy")) || "".equals(this.getModel().getValue("isxxwlqy"))) && "xxwlqy".equals(reliefPolicyType)) {
                    model.addCustom("reliefPolicy", "");
                } else {
                    model.addCustom("reliefPolicy", reliefPolicyType);
                }
                abstractEngine.addXgm(model, dynamicObjects, FcsTypeEnum.getByTaxType(taxtype), itemMap);


                Map<String, List<DynamicObject>> isxgm = dynamicObjects.stream().filter(e -> e.getBoolean("isxgm")).collect(Collectors.groupingBy(e -> e.getString("org") + e.getString("number") +
                        DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));
                // 在原对象上累加小规模减免额
                for (DynamicObject object : originalList) {
                    List<DynamicObject> dynamicObjectList = isxgm.get(object.getString("org") + object.getString("number") +
                            DateUtils.format(object.getDate("skssqq")) + DateUtils.format(object.getDate("skssqz")));
                    if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                        BigDecimal sumCurrentjmamount = dynamicObjectList.stream().map(d -> d.getBigDecimal("currentjmamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        object.set("currentjmamount", object.getBigDecimal("currentjmamount").add(sumCurrentjmamount));
                    }
                }
            }
            detailList.addAll(originalList);
        }
        return detailList;
    }

    /**
     * Releases the modify mutex held on the current bill id for the current user. The id is
     * converted with String.valueOf exactly as the model holds it.
     */
    private void releaseMutex() {
        MutexServiceImpl.releaseMutexLocks(String.valueOf(this.getModel().getValue("id")), "modify", RequestContext.get().getCurrUserId());
    }

    /**
     * Entity id of the view. It selects the item provider and engine and marks the
     * tcret_ccs_taxdraft special case.
     */
    protected String getEntityName() {
        return this.getView().getEntityId();
    }

    /**
     * 申报项目有数据时才判定是否小型微利企业；无数据时禁用该字段。
     */
    private void refreshXxwlqy(List<DynamicObject> declareQueryCollection) {
        // With items present, three outcomes are possible. Missing taxpayer info sets 0 and locks
        // the field. A collection year not after the registration year decides from the taxpayer
        // info alone. Otherwise a period from DraftServiceHelpler.getXxwlqyDate and the change
        // records within it decide.
        if (declareQueryCollection.size() > 0) {
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
            String orgId = taxOrg.getString("id");
            // 纳税人基础信息（含税务登记）
            DynamicObject taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            // 无纳税人基本信息设置默认值
            if (null == taxMainInfo) {
                this.getModel().setValue("isxxwlqy", "0");
                this.getView().setEnable(Boolean.FALSE, "isxxwlqy");
                return;
            }
            // Example: a collection date in the registration year itself gives year <=
            // registerYear, and any result other than "1" then sets 0.
            int year = DateUtils.getYearOfDate((Date) this.getModel().getValue("collectiondate"));
            int registerYear = DateUtils.getYearOfDate(taxMainInfo.getDate("registertime"));
            // 采集年份不晚于登记年份时，按纳税人信息判定
            if (year <= registerYear) {
                this.getView().setEnable(Boolean.TRUE,"isxxwlqy");
                String result = TaxBaseDataUtils.checkXxwlqyByTaxMainInfo(taxMainInfo);
                if ("1".equals(result)) {
                    this.getModel().setValue("isxxwlqy", "1");
                }else {
                    this.getModel().setValue("isxxwlqy", "0");
                }
                return;
            }

            // The period covers the span of the declaration items. An empty map means no
            // qualifying period, which sets 0 and locks the field.
            HashMap<String, Date> xxwlqyDate = DraftServiceHelpler.getXxwlqyDate(declareQueryCollection, taxMainInfo, (DynamicObject) this.getModel().getValue("org"));
            if (!xxwlqyDate.isEmpty()) {
                Date skssqq = xxwlqyDate.get("skssqq");
                Date skssqz = xxwlqyDate.get("skssqz");
                this.getView().setEnable(Boolean.TRUE, "isxxwlqy");
                // 查询期间内的变更记录
                DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
                String xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgId), skssqq, skssqz, dynamicObject, taxMainInfo);
                // A result other than "1" or "0" clears the flag instead of forcing 0, and the
                // field stays enabled so the user can choose.
                if ("1".equals(xxwlqy)) {
                    this.getModel().setValue("isxxwlqy", "1");
                }else if ("0".equals(xxwlqy)) {
                    this.getModel().setValue("isxxwlqy", "0");
                }else {
                    this.getModel().setValue("isxxwlqy", null);
                }
            } else {
                this.getModel().setValue("isxxwlqy", "0");
                this.getView().setEnable(Boolean.FALSE, "isxxwlqy");
            }

        }else {
            // With no declaration items, the current value is left as is and only the field is
            // locked.
            this.getView().setEnable(Boolean.FALSE,"isxxwlqy");
        }

    }

    /*
     *  取申报项目的最早所属期起与最晚所属期止；期间内为一般纳税人且非个体工商户时返回该期间，否则返回空
     */
    private HashMap<String, Date> getXxwlqyDate(List<DynamicObject> declareQueryCollection, DynamicObject taxMainInfo) {
        Date start = declareQueryCollection.get(0).getDate("skssqq");
        Date end = declareQueryCollection.get(0).getDate("skssqz");
        for (DynamicObject dynamicObject : declareQueryCollection) {
            if (dynamicObject.getDate("skssqq").before(start)) {
                start = dynamicObject.getDate("skssqq");
            }
            if (dynamicObject.getDate("skssqz").after(end)) {
                end = dynamicObject.getDate("skssqz");
            }
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        String orgId = taxOrg.getString("id");
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, start, end);
        if (dynamicObject != null) {
            String taxpayertype = dynamicObject.getString("taxpayertype");
            if (taxMainInfo == null) {
                taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            }
            String registertype = taxMainInfo != null ? taxMainInfo.getString("registertype.number") : "";
            if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                HashMap<String, Date> map = new HashMap<>();
                map.put("skssqq", start);
                map.put("skssqz", end);
                return map;
            }
        }
        return new HashMap<>();
    }

}
