/*
 * Helpers for a tax declaration wizard. They resolve the organization and tax office for a form,
 * and they draw the step bar and button visibility from the focus page and a cached bill status.
 * They also create, query and update the declaration main record, whose entries list each tax type
 * with its period and limit. runEngine and runDraftEngine first clear the temporary source data
 * for an sbbid, then either run the per-tax-type engine from engineServiceMap or copy draft source
 * details. Both end by rewriting the main record's entries through updateDeclareMain, which does
 * nothing unless createTcretDeclareMain has already saved a record with that sbbid. Page state
 * that persists across requests sits in the page cache under the focus-page, bill-status,
 * declare-month and status keys.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsHireEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsPriceEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.FcsTdsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.HbsAqEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.QsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsQsEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.TdzzsYjEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.YhsacEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.YhsaqEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.ZysAqEngineServiceImpl;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.enums.TcretTypeEnum;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

import org.apache.commons.collections.CollectionUtils;

public class PbtDeclareUtil{
    /**
     * Fallback that queryTaxOffice returns when the organization has no tax main data or the
     * lookup fails, so callers always get a string back.
     */
    private static final String PAGE_0 = "0";
    protected static final String ORGID_KEY = "org";
    private static final String ID = "id";
    /**
     * Page-cache key under which lightenForStatus stores the current step number as a string.
     */
    protected static final String FOCUS_PAGE = "focuspage";
    protected static final String NEXT_KEY = "next";
    protected static final String FORWARD_KEY = "forward";
    protected static final String EDIT_KEY = "edit";
    protected static final String SAVE_KEY = "save";
    protected static final String CANCEL_KEY = "cancel";
    protected static final String SUBMIT_KEY = "submit";
    protected static final String TAX_SOURCE = "taxsource";
    /**
     * Page-cache key for the bill status of the linked nsrxx record; isSubmitOrAudit writes it and
     * setButtonVisible reads it on the last page.
     */
    protected static final String BILL_STATUS = "cache_billstatus";
    /**
     * Logical name of the declaration main entity. Most methods pass it through
     * EntityMappingUtils.getEntityName to get the concrete name for an operation status, but
     * isSubmitOrAudit queries it directly.
     */
    private static final String STATUS_ENTITY = "tcret_declare_main";
    /**
     * Tax-limit values that getDateMap accepts; the BEFORE and AFTER constants below are the
     * matching tax time points, which choose the current period or the one before it.
     */
    public static final String MONTH = "month";
    public static final String SEASON = "season";
    public static final String YEAR = "year";
    public static final String HALF_YEAR = "halfyear";
    public static final String MONTHBEFORE = "monthbefore";
    public static final String MONTHAFTER = "monthafter";
    public static final String SEASONBEFORE = "seasonbefore";
    public static final String SEASONAFTER = "seasonafter";
    public static final String HALFYEARBEFORE = "halfyearbefore";
    public static final String HALFYEARAFTER = "halfyearafter";
    public static final String YEARBEFORE = "yearbefore";
    public static final String YEARAFTER = "yearafter";

    /**
     * Register type numbers that make getXxwlqy return "false", even for a "ybnsr" taxpayer.
     */
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));

    /**
     * Maps each tax type code to the engine that computes it. ccscl and ccscb share one
     * implementation class, as do the three zys codes, but each key holds its own instance. The
     * map is a static, mutable HashMap built once per class load. getEngineServiceMap hands out
     * this same instance, so any change made through it is seen by every caller.
     */
    private static final Map<String, EngineService> engineServiceMap = new HashMap<String, EngineService>() {{
        put("fcscj", new FcsPriceEngineServiceImpl());
        put("fcscz", new FcsHireEngineServiceImpl());
        put("cztdsys", new FcsTdsEngineServiceImpl());
        put("yhsac", new YhsacEngineServiceImpl());
        put("yhsaq", new YhsaqEngineServiceImpl());
        put("hbsaq", new HbsAqEngineServiceImpl());
        put("ccscl", new CcsEngineServiceImpl());
        put("ccscb", new CcsEngineServiceImpl());
        put("qs", new QsEngineServiceImpl());
        put("tdzzs", new TdzzsEngineServiceImpl());
        put("tdzzsyj", new TdzzsYjEngineServiceImpl());
        put("tdzzsqs", new TdzzsQsEngineServiceImpl());
        put("zysaj", new ZysAqEngineServiceImpl());
        put("zysay", new ZysAqEngineServiceImpl());
        put("zysac", new ZysAqEngineServiceImpl());
    }};

    public static Map<String, EngineService> getEngineServiceMap() {
        return engineServiceMap;
    }

    /**
     * Returns null for a code with no entry. runEngine calls the result without checking it, so
     * every tax type it receives must be a key of the map.
     */
    public static EngineService getEngineService(String taxType){
        return engineServiceMap.get(taxType);
    }

    /**
     * Picks the organization to show on a declaration form. It starts from the request context's
     * organization and replaces it with the parent view's "org" field when that field can be read.
     * The result is kept only if it is among the permitted nodes; otherwise the first root of the
     * permitted tree is used. With no permitted nodes at all, it resets the wizard steps and
     * returns null.
     */
    public static String getOrgId(IFormView view) {
        List<TreeNode> nodeList = OrgUtils.getAllPermNodes(view.getFormShowParameter().getAppId(), view.getEntityId(),"fcscztdsys");
        String currOrgId = String.valueOf(RequestContext.get().getOrgId());
        DynamicObject org = null;
        // Any failure here leaves currOrgId at the request organization. Examples are a missing
        // parent view, or an empty org field that makes getString throw NullPointerException.
        try{
            org = (DynamicObject) view.getParentView().getModel().getValue(ORGID_KEY);
            currOrgId = org.getString("id");
        }catch (Exception e){
            // 没找到，跳过
        }
        // 默认组织
        TreeNode defaultOrg = null;
        for (TreeNode node : nodeList){
            // Ids are compared as strings, so the id read from the field must have the same text
            // form as the tree node ids.
            if(currOrgId.equals(node.getId())){
                defaultOrg = node;
                break;
            }
        }
        if(!nodeList.isEmpty()){
            if (null == defaultOrg){
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                if (EmptyCheckUtils.isNotEmpty(roots)) {
                    defaultOrg = roots.get(0);
                }
            }
            // 优先默认组织，其次 第一个组织
            if (null != defaultOrg){
                return defaultOrg.getId();
            }
        }else{
            // Resets the step bar to the step count from the tax steps constants, passing "-1" as
            // the focus page.
            DeclareStepsUtils.resetSteps(TaxStepsConstant.getPbt().size(), "-1", "0", view);
        }
        return null;
    }

    public static String queryTaxOffice(String orgid) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric orgid, so the caller
        // must pass a numeric id.
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid));
        if(taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            DynamicObject taxcMain = taxResult.getData();
            // Returns the tax office id, read through the taxoffice reference of the tax main
            // record, as a string.
            return taxcMain.getString("taxoffice.id");
        }
        return PAGE_0;
    }

    /**
     * Sets the model value and also caches the date as yyyy-MM-dd text, so later requests can read
     * it back without the model. Returns the same date so calls can be chained.
     */
    public static Date initDeclareMonth(Date date, IDataModel model, IPageCache pageCache) {
        model.setValue("declaremonth", date);
        pageCache.put("declaremonth", DateUtils.format(date, "yyyy-MM-dd"));
        return date;
    }

    public static FormShowParameter createShowParameter(Map<String, DeclarePageType> declarePageMap, String focuspage, OperationStatus operationStatus) {
        // focuspage must be a key of declarePageMap; otherwise declarePageType is null and
        // getEntity throws NullPointerException.
        DeclarePageType declarePageType = declarePageMap.get(focuspage);
        String entity = declarePageType.getEntity();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setStatus(operationStatus);
        return param;
    }

    /**
     * The order matters: the step bar is redrawn, then the buttons follow the new page, and only
     * then is the focus page cached for the next request.
     */
    public static void lightenForStatus(Map<String, DeclarePageType> declarePageMap, String focuspage, String status, IFormView view, IPageCache pageCache) {
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, view);
        setButtonVisible(focuspage, view, pageCache, declarePageMap);
        pageCache.put(FOCUS_PAGE, focuspage);
    }

    /**
     * Step numbers are strings starting at "1", and the last step is the one whose number equals
     * the map size. With three pages: "1" shows only next; "3" shows forward, plus submit and edit
     * unless the cached bill status is set and not "A"; "2" shows forward, next and taxsource.
     */
    protected static void setButtonVisible(String focuspage, IFormView view, IPageCache pageCache, Map<String, DeclarePageType> declarePageMap ) {
        if ("1".equals(focuspage)) {
            view.setVisible(Boolean.FALSE,  FORWARD_KEY, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
            view.setVisible(Boolean.TRUE, NEXT_KEY);
        } else if (focuspage.equals(String.valueOf(declarePageMap.size()))) {
            view.setVisible(Boolean.TRUE, FORWARD_KEY);
            // A blank or missing cached status counts as "A", so submit and edit stay visible
            // until isSubmitOrAudit has cached a status.
            if(!"A".equals(pageCache.get(BILL_STATUS)) && !StringUtils.isBlank(pageCache.get(BILL_STATUS))){
                view.setVisible(Boolean.FALSE, SUBMIT_KEY, EDIT_KEY);
            } else {
                view.setVisible(Boolean.TRUE, SUBMIT_KEY, EDIT_KEY);
            }
            view.setVisible(Boolean.FALSE, NEXT_KEY, SAVE_KEY, CANCEL_KEY, TAX_SOURCE);
        } else {
            view.setVisible(Boolean.TRUE, FORWARD_KEY, NEXT_KEY, TAX_SOURCE);
            view.setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY);
        }
    }

    /**
     * Returns false only when the organization's registration time is after enddate. Missing
     * arguments, a failed lookup, no tax main data or no registration time all give true. Example:
     * registration on the 20th of a month with enddate on the 15th of that month gives false.
     */
    public static boolean verifyRegistertime(String orgId, String enddate) {
        boolean isSuss = true;
        if (EmptyCheckUtils.isNotEmpty(orgId) && EmptyCheckUtils.isNotEmpty(enddate)) {
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId));
            if (taxResult.isSuccess() && !EmptyCheckUtils.isEmpty(taxResult.getData())) {
                DynamicObject dynamicObject = taxResult.getData();
                Date fregistertime = dynamicObject.getDate("registertime");
                if (Objects.nonNull(fregistertime)) {
                    if(fregistertime.after(DateUtils.stringToDate(enddate))) {
                        isSuss = false;
                    }
                }
                return isSuss;
            }
            return true;
        }
        return true;
    }

    public static DynamicObject createTcretDeclareMain(String declaredate, String taxauthority, List<DynamicObject> declareItems, String orgid, String status) {
        // Builds and saves a new main record. The id comes from the database id generator, the
        // bill number and sbbid from the declare service helper, and the small-and-micro flag from
        // getXxwlqy over the span of all items. The detailed-declare flag comes from the system
        // parameter. billstatus and each entry's taxstatus start at "A".
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, STATUS_ENTITY);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        String billno = DeclareServiceHelper.generateSBBNo(entityName, dynamicObject, orgid);
        Long sbbId = DeclareServiceHelper.generateSBBId("tcvat_nsrxx");
        long maindataid = DBServiceHelper.genLongIds(entityName, 1)[0];

        // The span runs from the earliest start to the latest end among declareItems; an empty
        // list gives an empty map, and getXxwlqy then returns "false".
        Map<String, String> skssqzMap = getSkssqzMap(declareItems);

        String isXxwlqy = getXxwlqy(orgid, skssqzMap);

        dynamicObject.set(ID, maindataid);
        dynamicObject.set("billno", billno);
        dynamicObject.set("declaredate", DateUtils.stringToDate(declaredate));
        dynamicObject.set("org", Long.valueOf(orgid));
        dynamicObject.set("taxauthority", taxauthority);
        dynamicObject.set("status", status);
        dynamicObject.set("billstatus", "A");
        dynamicObject.set("datatype", "1");
        dynamicObject.set("sbbid", sbbId);
        dynamicObject.set("isxxwlqy", isXxwlqy);
        Boolean detaildeclare = TcretSystemParamUtil.getDetailDeclare(Long.parseLong(orgid));
        dynamicObject.set("detaildeclare", detaildeclare);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");

        declareItems.forEach(c -> {
            DynamicObject entryObject = entryentity.addNew();
            entryObject.set("taxtype", c.getString("taxtype"));
            // A five-character tax type is cut to its first three characters, so "ccscl" gets the
            // brief "ccs". Any other length, such as "qs", is copied unchanged.
            if (StringUtils.isNotEmpty(c.getString("taxtype")) && c.getString("taxtype").length()==5) {
                entryObject.set("taxtypebrief", c.getString("taxtype").substring(0, 3));
            } else {
                entryObject.set("taxtypebrief", c.getString("taxtype"));
            }
            entryObject.set("skssqq", c.getDate("skssqq"));
            entryObject.set("skssqz", c.getDate("skssqz"));
            entryObject.set("taxlimit", c.getString("taxlimit"));
            entryObject.set("taxstatus", "A");
        });
        // The record is saved here, so the returned object's id and entries are already persisted.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

        return dynamicObject;
    }

    /**
     * Returns "true" or "false" when the org change record for the span shows a "ybnsr" taxpayer,
     * the register type is outside GTGSH, and the small-and-micro query gives "1" or "0". In that
     * same case any other query result gives "". Every remaining case gives "false", including a
     * missing change record.
     */
    private static String getXxwlqy(String orgid, Map<String, String> skssqzMap) {
        if (skssqzMap.isEmpty()) {
            return "false";
        }
        Date skssqq = DateUtils.stringToDate(skssqzMap.get("skssqq"));
        Date skssqz = DateUtils.stringToDate(skssqzMap.get("skssqz"));

        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgid, skssqq, skssqz);
        if (dynamicObject != null) {
            String taxpayertype = dynamicObject.getString("taxpayertype");
            String registertype = "";
            String xxwlqy = "";
            // If this lookup fails, registertype and xxwlqy stay "", so a "ybnsr" taxpayer ends
            // with "" rather than "false".
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgid));
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                DynamicObject taxMainInfo = taxResult.getData();
                registertype = taxMainInfo.getString("registertype.number");
                xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgid), skssqq, skssqz, dynamicObject, taxMainInfo);
            }

            if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                if ("1".equals(xxwlqy)) {
                    return "true";
                } else if ("0".equals(xxwlqy)) {
                    return "false";
                } else {
                    return "";
                }
            }

        }
        return "false";
    }

    /**
     * Finds the main record by sbbid and returns without action when none exists. Otherwise it
     * sets declare status to editing and pay status to unpaid, and records the current user as
     * modifier. It takes status, isxxwlqy and detaildeclare from customParams and replaces every
     * entry with rows built from collection.
     */
    public static void updateDeclareMain(Long sbbid, DynamicObjectCollection collection, String orgid, Map<String, Object> customParams) {
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, STATUS_ENTITY);
        DynamicObject tcretMain = QueryServiceHelper.queryOne(entityName, ID, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if (tcretMain == null) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(tcretMain.getLong(ID), entityName);
        object.set("status", customParams.get("status"));
        object.set("declarestatus", "editing");
        object.set("paystatus", "unpaid");
        object.set("modifier", RequestContext.get().getUserId());
        object.set("datatype", "1");
        object.set("isxxwlqy", customParams.get("isxxwlqy"));
        // An empty detaildeclare value is stored as the string "false".
        object.set("detaildeclare", EmptyCheckUtils.isEmpty(customParams.get("detaildeclare"))? "false":customParams.get("detaildeclare"));
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");

        // Entries are cleared first, so the saved record holds exactly the rows from collection
        // and nothing left from an earlier run.
        entryentity.clear();
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();
        collection.forEach(c -> {
            DynamicObject entryObject = entryentity.addNew();
            entryObject.set("taxtype", c.getString("taxtype"));
            if (StringUtils.isNotEmpty(c.getString("taxtype")) && c.getString("taxtype").length()==5) {
                entryObject.set("taxtypebrief", c.getString("taxtype").substring(0, 3));
            } else {
                entryObject.set("taxtypebrief", c.getString("taxtype"));
            }
            entryObject.set("skssqq", c.getDate("skssqq"));
            entryObject.set("skssqz", c.getDate("skssqz"));
            entryObject.set("taxlimit", c.getString("taxlimit"));
            entryObject.set("taxstatus", "A");
            entryCollection.add(entryObject);
        });
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    public static DynamicObjectCollection queryAllRecord(OperationStatus operationStatus, String orgid, String declaremonth, String taxoffice) {
        // A blank orgid matches org 0. taxoffice must be numeric, because Long.valueOf throws on
        // null or other text.
        QFilter orgFilter = new QFilter("org", "=", StringUtils.isBlank(orgid) ? 0L : Long.parseLong(orgid));
        QFilter taxofficeFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        Date declareDate = DateUtils.stringToDate(declaremonth);
        Date startDate = DateUtils.getFirstDateOfMonth(declareDate);
        Date endDate = DateUtils.getLastDateOfMonth(declareDate);
        // The range spans the month of declaremonth, bounded by getDayFirst of its first date and
        // getDayLast of its last date. So a date in mid-May matches records declared anywhere in
        // May.
        QFilter declareMonthFilter = new QFilter("declaredate", ">=", DateUtils.getDayFirst(startDate))
                .and(new QFilter("declaredate", "<=", DateUtils.getDayLast(endDate)));
        // Selecting entry fields flattens the result into one row per entry, with id, sbbid,
        // billstatus and status repeated on each row.
        return QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, STATUS_ENTITY),
                "id,sbbid,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus,billstatus, status",
                new QFilter[]{orgFilter, taxofficeFilter, declareMonthFilter});
    }

    /**
     * 税源信息超链接
     */
    public static void taxSourceHyperLink(DynamicObject selectedRow, IFormView view, IFormPlugin plugin) {
        // Reads the "taxType" field in this exact casing. The dates, limit and tax type are passed
        // on through the view's custom parameters, which the opened page receives.
        String taxType = selectedRow.getString("taxType");
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        params.put("skssqq", selectedRow.getDate("skssqq"));
        params.put("skssqz", selectedRow.getDate("skssqz"));
        params.put("taxlimit", selectedRow.getString("taxlimit"));
        params.put("taxType", taxType);
        // A tax type that has a source entity opens that entity's bill list in a new tab; any
        // other tax type opens the modal source info dialog.
        String sourceEntity = TcretTaxTypeEnum.getSourceEntity(taxType);
        if (EmptyCheckUtils.isNotEmpty(sourceEntity)) {
            TdzzsSourceEnum tdzzsSourceEnum = TdzzsSourceEnum.valueOfTaxType(taxType);
            // Land VAT tax types query three source tax types at once and add a query type taken
            // from the enum.
            if (tdzzsSourceEnum != null) {
                params.put("taxtype", "latyj,latqs,latwp");
                params.put("querytype", tdzzsSourceEnum.getTemplateType());
            }
            PageShowCommon.showBillList(ShowType.MainNewTabPage, sourceEntity, view, params);
        } else {
            PageShowCommon.showForm(ShowType.Modal, "hbs_source_info_dialog", view, params, plugin);
        }
    }

    /**
     * Returns true and shows a five-second tip when the linked nsrxx record has a bill status
     * other than "A". The tip names it as submitted, or as audited when the status is "C". Along
     * the way it caches that bill status and the main record's status for setButtonVisible and
     * later requests.
     */
    public static boolean isSubmitOrAudit(IPageCache pageCache, IFormView view) {
        String billstatus = "A";
        // The cache is reset to "A" first, so a missing or unknown sbbid leaves the page editable.
        pageCache.put(BILL_STATUS, billstatus);
        String sbbid = pageCache.get("sbbid");
        // An empty sbbid makes this query look up id 0.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx","billstatus", new QFilter[]{new QFilter(ID, "=", EmptyCheckUtils.isNotEmpty(sbbid)? Long.parseLong(sbbid): 0L)});
        if(nsrxx != null) {
            billstatus = nsrxx.getString("billstatus");
            pageCache.put(BILL_STATUS, billstatus);
            DynamicObject declareObject = QueryServiceHelper.queryOne(STATUS_ENTITY,"status", new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))});
            if(declareObject != null){
                pageCache.put("status", declareObject.getString("status"));
            }
        }
        // A blank billstatus on the record is treated as editable, the same as "A".
        if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
            DynamicObject org = (DynamicObject) view.getModel().getValue("orgid");
            String statusName = ResManager.loadKDString("提交","PbtDeclareUtil_1",  "taxc-tcret", new Object[0]);
            if ("C".equals(billstatus)) {
                statusName = ResManager.loadKDString("审核","PbtDeclareUtil_2",  "taxc-tcret", new Object[0]);
            }
            String msg = String.format(ResManager.loadKDString("该财产和行为税申报表已%s，不支持修改。","PbtDeclareUtil_3",  "taxc-tcret", new Object[0]), statusName);
            view.showTipNotification(msg, 5000);
            return true;
        }
        return false;
    }

    /**
     * 根据纳税期限和时点计算税款所属期
     *
     * @param date
     * @param taxLimit
     * @param taxtimepoint
     * @param endmonth 结束月
     * @return
     */
    public static Map<String, Date> getDateMap(Date date, String taxLimit, String taxtimepoint, int endmonth) {
        // Returns "skssqq" and, when one was computed, "skssqz". An unknown limit or time point
        // leaves both null; the map then holds "skssqq" with a null value and has no "skssqz" key.
        Map<String, Date> dateMap = new HashMap<>();
        Date skssqq = null;
        Date skssqz = null;
        // taxLimit must not be null, because a switch on a null String throws
        // NullPointerException.
        switch(taxLimit){
            case MONTH:
                if (MONTHBEFORE.equals(taxtimepoint)){
                    skssqq = DateUtils.getFirstDateOfMonth(date);
                    skssqz = DateUtils.getLastDateOfMonth(date);
                }else if(MONTHAFTER.equals(taxtimepoint)){
                    // The "after" variants step back one period first. With monthafter a date in
                    // May gives April 1 to April 30; with seasonafter the same date gives January
                    // 1 to March 31.
                    Date lastMonth = DateUtils.addMonth(date, -1);
                    skssqq = DateUtils.getFirstDateOfMonth(lastMonth);
                    skssqz = DateUtils.getLastDateOfMonth(lastMonth);
                }
                break;
            case SEASON:
                if (SEASONBEFORE.equals(taxtimepoint)){
                    skssqq = DateUtils.getFirstDateOfSeason(date);
                    skssqz = DateUtils.getLastDateOfSeason(date);
                }else if (SEASONAFTER.equals(taxtimepoint)){
                    Date lastSeason = DateUtils.addMonth(date, -3);
                    skssqq = DateUtils.getFirstDateOfSeason(lastSeason);
                    skssqz = DateUtils.getLastDateOfSeason(lastSeason);
                }
                break;
            case HALF_YEAR:
                if (HALFYEARBEFORE.equals(taxtimepoint)){
                    skssqq = DateUtils.getFirstDateOfHalfYear(date);
                    skssqz = DateUtils.getLastDateOfHalfYear(date);
                }else if (HALFYEARAFTER.equals(taxtimepoint)){
                    Date lastHalfYear = DateUtils.addMonth(date, -6);
                    skssqq = DateUtils.getFirstDateOfHalfYear(lastHalfYear);
                    skssqz = DateUtils.getLastDateOfHalfYear(lastHalfYear);
                }
                break;
            case YEAR:
                if(YEARBEFORE.equals(taxtimepoint)){
                    // For yearbefore, the current year is used only when the date's month number
                    // exceeds 12 minus endmonth. With endmonth 3 the month must be above 9, so an
                    // earlier date yields no period.
                    if (DateUtils.getMonthOfDate(date) > 12-endmonth){
                        skssqq = DateUtils.getFirstDateOfYear(date);
                        skssqz = DateUtils.getLastDateOfYear(date);
                    }
                }else if (YEARAFTER.equals(taxtimepoint)){
                    Date lastYear = DateUtils.addYear(date, -1);
                    skssqq = DateUtils.getFirstDateOfYear(lastYear);
                    skssqz = DateUtils.getLastDateOfYear(lastYear);
                }
                break;
            default:
                break;
        }
        dateMap.put("skssqq", skssqq);
        if (skssqz != null) {
            // Only the end date goes through getDayFirst; skssqq is stored as computed.
            dateMap.put("skssqz", DateUtils.getDayFirst(skssqz));
        }
        return dateMap;
    }

    /**
     * btnMap is keyed "focuspage-STATUS", for example "2-EDIT". Every button listed under any key
     * is considered; those listed for the current key are shown and the rest are hidden. The
     * current key must exist, or stepBtns is null and contains throws NullPointerException.
     */
    public static void setBtnVisible(IFormView view, Map<String, List<String>> btnMap, String focuspage, OperationStatus operationStatus) {
        Set<String> totalBtns = new HashSet<>();
        btnMap.forEach((key, value) -> totalBtns.addAll(value));
        List<String> stepBtns = btnMap.get(focuspage + "-" + operationStatus.name());
        for (String btn : totalBtns) {
            view.setVisible(stepBtns.contains(btn), btn);
        }
    }

    /**
     * Builds the temporary source data by copying drafts instead of running the engines, and
     * returns the copied draft ids for each tax type. customParams must hold orgid, sbbid,
     * taxoffice and declaremonth as strings, because they are cast and parsed.
     */
    public static  Map<String, List<Long>>  runDraftEngine(List<DynamicObject> declareItems, Map<String, Object> customParams) {
        Map<String, List<Long>> draftIdMap = new HashMap<>(8);
        String orgid = (String) customParams.get("orgid");
        long sbbid = Long.parseLong((String) customParams.get("sbbid"));
        EngineModel deleteModel = new EngineModel(orgid, null, null);
        deleteModel.addCustom("sbbid", sbbid);
        deleteModel.addCustom("OperationStatus", OperationStatus.EDIT);
        // Temporary source entities for this sbbid are deleted first, so a rerun starts from
        // empty. This happens even when declareItems is empty; in that case the main record is
        // left as it was.
        SourceOperateHelper.deleteSourceTpEntity("ccxws", sbbid, "tcret_declare_main_tp");
        if (CollectionUtils.isNotEmpty(declareItems)) {
            DynamicObjectCollection objects = new DynamicObjectCollection();
            for (DynamicObject declareItem : declareItems) {
                Date skssqq = declareItem.getDate("skssqq");
                Date skssqz = declareItem.getDate("skssqz");
                String taxlimit = declareItem.getString("taxlimit");
                mappingDraftSourceDetail(customParams, (String) declareItem.get("taxtype"), skssqq, skssqz, draftIdMap);
                // Each row is built on the entryentity type of tcret_declare_main_tp and passed to
                // updateDeclareMain, which copies only taxtype, the dates and taxlimit into the
                // main record's entries.
                EntityType entityType = EntityMetadataCache.getDataEntityType("tcret_declare_main_tp").getAllEntities().get("entryentity");
                DynamicObject object = new DynamicObject(entityType);
                object.set("taxtype", declareItem.get("taxtype"));
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                object.set("taxlimit", taxlimit);
                objects.add(object);
            }

            Map<String, Object> custom = new HashMap<>();
            // Status "2" is written to the main record once all items are processed.
            custom.put("status", "2");
            custom.put("isxxwlqy", customParams.get("isxxwlqy"));
            custom.put("detaildeclare", customParams.get("detaildeclare"));
            updateDeclareMain(sbbid, objects, orgid, custom);
        }
        return draftIdMap;
    }

    /**
     * Copies source detail rows for one tax type. It queries that type's draft entity for drafts
     * of the org and tax office collected in the declare month, then loads the detail records they
     * reference. Each record is linked to sbbid and saved as a copy with a new id and draftid 0.
     * The draft ids are recorded in draftIdMap.
     */
    private static void mappingDraftSourceDetail(Map<String, Object> customParams, String taxtype, Date skssqq, Date skssqz,Map<String, List<Long>> draftIdMap) {
        String orgid = (String) customParams.get("orgid");
        Long taxoffice = Long.parseLong(( String)customParams.get("taxoffice"));
        String declaremonth = (String) customParams.get("declaremonth");
        long sbbid = Long.parseLong((String) customParams.get("sbbid"));
        List<QFilter> filters = new ArrayList<>();
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgid));
        QFilter q2 = new QFilter("taxoffice", "=", taxoffice);
        //根据归属期抓取
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate2(declaremonth));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(declaremonth));
        QFilter q3 = new QFilter("collectiondate", ">=", firstDateOfMonth)
                .and(new QFilter("collectiondate", "<=", lastDateOfMonth));
        filters.add(q1);
        filters.add(q2);
        filters.add(q3);
        String selectFiled = "id,entryentity.sourcedetailid,entryentity.xgmsourcedetailid";
        // ccs tax types also filter on sourcetype and read only sourcedetailid; other types read
        // xgmsourcedetailid as well.
        if(taxtype.startsWith("ccs")) {
            QFilter q4 = new QFilter("sourcetype", "=", taxtype);
            filters.add(q4);
            selectFiled = "id,entryentity.sourcedetailid";
        }
        // A tax type with no draft entity in TcretTypeEnum is skipped entirely.
        if (StringUtil.isNotBlank(TcretTypeEnum.getDraftByType(taxtype))) {
            DynamicObjectCollection draftList = QueryServiceHelper.query(TcretTypeEnum.getDraftByType(taxtype), selectFiled, filters.toArray(new QFilter[]{}));
            if (CollectionUtils.isNotEmpty(draftList)) {
                List<DynamicObject> newSourceObjList = new ArrayList<>(8);
                List<Long> ids = new ArrayList<>(8);
                for (DynamicObject draft : draftList) {
                    // The query returns one row per draft entry, so a draft's id is added once for
                    // each of its entries. draftIdMap also keeps adding ids across calls for the
                    // same tax type.
                    List<Long> draftIds = draftIdMap.get(taxtype);
                    if (draftIds == null) {
                        draftIds = new ArrayList<>(6);
                        draftIds.add(draft.getLong("id"));
                        draftIdMap.put(taxtype, draftIds);
                    } else {
                        draftIds.add(draft.getLong("id"));
                        draftIdMap.put(taxtype, draftIds);
                    }
                    long sourcedetailid = draft.getLong("entryentity.sourcedetailid");
                    ids.add(sourcedetailid);
                    if(!taxtype.startsWith("ccs")) {
                        long xgmsourcedetailid = draft.getLong("entryentity.xgmsourcedetailid");
                        ids.add(xgmsourcedetailid);
                    }
                }

                // The detail records are loaded as the tax type's temporary entity, named by
                // TcretTypeEnum.getEntityNameTpByType.
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(TcretTypeEnum.getEntityNameTpByType(taxtype));
                DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
                for (DynamicObject object : load) {
                    DynamicObject nrxxObj = BusinessDataServiceHelper.newDynamicObject("bdtaxr_nsrxx");
                    // A new nsrxx object that carries only the id sbbid serves as the reference,
                    // so each copy points at this declaration.
                    nrxxObj.set(ID, sbbid);
                    object.set("sbbid", nrxxObj);
                    // Only the copies are saved; the loaded detail objects, though changed in
                    // memory, are not written back.
                    DynamicObject newScource = BeanCopyUtils.copyDataExcludePKId(object);
                    newScource.set("draftid",0L);
                    newSourceObjList.add(newScource);
                }
                SaveServiceHelper.save(newSourceObjList.toArray(new DynamicObject[]{}));
            }
        }
    }

    /**
     * Recomputes tax for each item. It deletes the temporary source data for sbbid, then runs each
     * tax type's engine with an EngineModel holding the period, limit, declaration fields and
     * relief policy. Finally it rewrites the main record's entries with status "2".
     */
    public static void runEngine(List<DynamicObject> declareItems, Map<String, Object> customParams) {

        String orgid = (String) customParams.get("orgid");
        long sbbid = Long.parseLong((String) customParams.get("sbbid"));
        EngineModel deleteModel = new EngineModel(orgid, null, null);
        deleteModel.addCustom("sbbid", sbbid);
        deleteModel.addCustom("OperationStatus", OperationStatus.EDIT);
        SourceOperateHelper.deleteSourceTpEntity("ccxws", sbbid, "tcret_declare_main_tp");

        if (CollectionUtils.isNotEmpty(declareItems)) {
            Map<String, String> skssqzMap = getSkssqzMap(declareItems);
            // The relief policy and the current-month setting are read once for the span of all
            // items and shared by every engine call.
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(Long.parseLong(orgid), DateUtils.stringToDate(skssqzMap.get("skssqq")), DateUtils.stringToDate(skssqzMap.get("skssqz")), true);
            Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(Long.parseLong(orgid));

            DynamicObjectCollection objects = new DynamicObjectCollection();
            declareItems.forEach(c -> {
                Date skssqq = c.getDate("skssqq");
                Date skssqz = c.getDate("skssqz");
                String taxlimit = c.getString("taxlimit");
                EngineModel engineModel = new EngineModel(orgid, DateUtils.format(skssqq), DateUtils.format(skssqz));
                engineModel.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
                engineModel.addCustom( "taxlimit", taxlimit);
                engineModel.addCustom( "sbbid", sbbid);
                engineModel.addCustom( "declaremonth", DateUtils.stringToDate((String) customParams.get("declaremonth")));
                engineModel.addCustom( "taxoffice", customParams.get("taxoffice"));
                engineModel.addCustom( "declarestatus", customParams.get("declarestatus"));
                engineModel.addCustom( "sbbbillstatus", customParams.get("sbbbillstatus"));
                engineModel.addCustom( "sbbbillno", customParams.get("declarenumber"));
                engineModel.addCustom( "taxtype", c.get("taxtype"));
                engineModel.addCustom( "skssqz", c.get("skssqz"));

                //修正优惠政策：未认定为小型微利企业时不沿用小微优惠
                if("true".equals(customParams.get("isxxwlqy"))){
                    engineModel.addCustom("reliefPolicy", "xxwlqy");
                }else if(("false".equals(customParams.get("isxxwlqy")) || "".equals(customParams.get("isxxwlqy"))) && "xxwlqy".equals(reliefPolicyType)){
                    engineModel.addCustom("reliefPolicy", "");
                }else{
                    engineModel.addCustom("reliefPolicy", reliefPolicyType);
                }
                EngineService engineService = getEngineService(c.getString("taxtype"));
                engineService.runEngine(engineModel);

                EntityType entityType = EntityMetadataCache.getDataEntityType("tcret_declare_main_tp").getAllEntities().get("entryentity");
                DynamicObject object = new DynamicObject(entityType);
                object.set("taxtype", c.get("taxtype"));
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                object.set("taxlimit", taxlimit);
                objects.add(object);
            });

            Map<String, Object> custom = new HashMap<>();
            custom.put("status", "2");
            custom.put("isxxwlqy", customParams.get("isxxwlqy"));
            custom.put("detaildeclare", customParams.get("detaildeclare"));
            updateDeclareMain(sbbid, objects, orgid, custom);
        }
    }

    /**
     * Returns the earliest skssqq and the latest skssqz as formatted strings; items covering
     * January to March and April to June give January 1 and June 30. A null or empty list gives an
     * empty map.
     */
    public static Map<String, String> getSkssqzMap(List<DynamicObject> collection) {
        Map<String, String> map = new HashMap<>();
        if (CollectionUtils.isNotEmpty(collection)) {
            Date skssqq = null;
            Date skssqz = null;
            for (DynamicObject object : collection) {
                // The first item seeds both dates, so the comparisons that follow leave them
                // unchanged for that item.
                if (null == skssqq || null == skssqz) {
                    skssqq = object.getDate("skssqq");
                    skssqz = object.getDate("skssqz");
                }
                if (skssqq.compareTo(object.getDate("skssqq")) >0) {
                    skssqq = object.getDate("skssqq");
                }
                if (skssqz.compareTo(object.getDate("skssqz")) <0) {
                    skssqz = object.getDate("skssqz");
                }
            }
            map.put("skssqq", DateUtils.format(skssqq));
            map.put("skssqz", DateUtils.format(skssqz));
        }
        return map;
    }



    /**
     * Prorates the relief amount only when a relief policy applies and the tax start date falls
     * strictly inside the period; a start date equal to either boundary keeps the full amount. The
     * product is computed before the division so the month ratio is not rounded away. For a
     * January to December period with tax starting in April, month differences of 11 and 8 give 12
     * and 9, so 1200 becomes 900.
     */
    public static BigDecimal ajustJmse(String reliefPolicyType, DynamicObject changeRecord, Date skssqq, Date skssqz, BigDecimal jmhse) {
        // changeRecord must not be null.
        Date taxstartdate = changeRecord.getDate("taxstartdate");
        //有优惠政策且起征日期在所属期内时，按月份比例调整
        if (StringUtil.isNotBlank(reliefPolicyType) && taxstartdate != null && taxstartdate.compareTo(skssqq)>0 && taxstartdate.compareTo(skssqz)<0){
            int monthLength = DateUtils.getMonthDiff(skssqz, skssqq) + 1;
            int count = DateUtils.getMonthDiff(skssqz, taxstartdate) + 1;
            //jmhse*count/monthLength
            return BigDecimalUtil.divideObject(BigDecimalUtil.multiplyObject(jmhse, count, 2, BigDecimal.ROUND_HALF_UP), monthLength,2);
        }
        return jmhse;
    }


    /**
     * Collects the keys whose value is Boolean.FALSE. Keys mapped to TRUE or null are left out,
     * and the order follows the map's iteration order.
     */
    public static List<Long> getLicenseCheckSuccessOrgList(Map<Long, Boolean> licenseMap) {
        List<Long> orgList = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : licenseMap.entrySet()) {
            if (Boolean.FALSE.equals(entry.getValue())) {
                orgList.add(entry.getKey());
            }
        }
        return orgList;
    }
}
