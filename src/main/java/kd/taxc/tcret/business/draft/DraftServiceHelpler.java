/*
 * Helper routines for tax drafts: finding the draft for a month, checking that a tax organization
 * has a usable share plan, running the draft engine for each declare item, and working out the
 * period range used for a relief policy. check writes the plan's dates into the page cache of the
 * view it receives. getDataByRunEngine takes its engine from DraftCalculateServiceFactory, keyed
 * by the draft entity name. All methods are static and keep no state between calls.
 */
package kd.taxc.tcret.business.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

public class DraftServiceHelpler implements TcretDraftConstant {


    /**
     * Matches org, account org and tax office, with a collection date anywhere in the calendar
     * month of collectionDate. For example, a collectionDate on the 17th matches drafts dated from
     * the 1st through the last day of that month. The source-type filter is added only when
     * sourceType is not blank, so a blank value matches any source type. The returned row carries
     * only the id field.
     */
    public static DynamicObject queryDraft(String entityName,Long orgId, Long accountOrgId,Long taxofficeId, Date collectionDate,String sourceType){
        QFilter q1 = new QFilter("org", QCP.equals, orgId);
        QFilter q2 = new QFilter("accountorg", QCP.equals, accountOrgId);
        QFilter q3 = new QFilter("taxoffice", QCP.equals, taxofficeId);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(collectionDate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(collectionDate);
        QFilter q4 = new QFilter("collectiondate", QCP.greater_equals, firstDateOfMonth).and(new QFilter("collectiondate", QCP.less_equals, lastDateOfMonth));
        List<QFilter> qFilters=new ArrayList<>();
        qFilters.add(q1);
        qFilters.add(q2);
        qFilters.add(q3);
        qFilters.add(q4);
        if (!StringUtil.isBlank(sourceType)) {
            QFilter q5=new QFilter("sourcetype",QCP.equals,sourceType);
            qFilters.add(q5);
        }
        return QueryServiceHelper.queryOne(entityName, "id", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Returns true when the organization has an enabled share plan on collectionDate whose
     * provision dimension includes accountorg, and false otherwise. view may be null; the checks
     * still run, but no notification is shown and no dates are cached.
     */
    public static boolean check(IFormView view,DynamicObject taxOrg,Long category,Date collectionDate) {

        // The query covers a single org and a one-day range, with both start and end set to
        // collectionDate, under the China tax system. Only the first returned row is examined.
        List<DynamicObject> data = ProvisionSharePlanDataServiceHelper.queryTaxSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Collections.singletonList(taxOrg.getLong("id")),
                category,
                AccrualConstant.TAXSYSTEM_CHINA,
                collectionDate,
                collectionDate).getData();
        // An empty result, or an enable value of "0" in the first row, counts as no usable plan.
        if(data.size()==0||"0".equals(data.get(0).getString("enable"))){
            if(view!=null) {
                view.showErrorNotification(String.format(ResManager.loadKDString("\u201c%s\u201d\uff1a\u672c\u671f\u65e0\u53ef\u7528\u7684\u201c\u7eb3\u7a0e\u7533\u62a5\u201d\u8ba1\u7a0e\u65b9\u6848\uff0c\u8bf7\u524d\u5f80\u201c\u8ba1\u7a0e\u65b9\u6848\u8bbe\u7f6e\u201d\u7ef4\u62a4\u201c\u8ba1\u7a0e\u65b9\u6848\u201d\u53ca\u5176\u201c\u5171\u4eab\u65b9\u6848\u201d\u3002",
                        "DraftServiceHelpler_0", "taxc-tcret", new Object[0]), taxOrg.getString("name")));
            }
            return false;
        }else {
            // 共用计税方案
            if (!CollectionUtils.isEmpty(data)) {
                DynamicObject entry = data.get(0);

                String taxdimension = entry.getString("ruleentity.rule.provisiondimension");
                Date startdate = entry.getDate("ruleentity.rule.startdate");
                Date enddate = entry.getDate("ruleentity.rule.enddate");
                // This is a substring test, so any dimension text that contains accountorg passes.
                // Failing it gives the same notification as a missing plan.
                if(!taxdimension.contains("accountorg")){
                    if(view!=null) {
                        view.showErrorNotification(String.format(ResManager.loadKDString("\u201c%s\u201d\uff1a\u672c\u671f\u65e0\u53ef\u7528\u7684\u201c\u7eb3\u7a0e\u7533\u62a5\u201d\u8ba1\u7a0e\u65b9\u6848\uff0c\u8bf7\u524d\u5f80\u201c\u8ba1\u7a0e\u65b9\u6848\u8bbe\u7f6e\u201d\u7ef4\u62a4\u201c\u8ba1\u7a0e\u65b9\u6848\u201d\u53ca\u5176\u201c\u5171\u4eab\u65b9\u6848\u201d\u3002",
                                "DraftServiceHelpler_0", "taxc-tcret", new Object[0]), taxOrg.getString("name")));
                    }
                    return false;
                }else if (view != null) {
                    // Caches the plan start date for later reads on the same page. When a plan has
                    // no end date, no planenddate is written, so any earlier cached value stays.
                    view.getPageCache().put("planstartdate", DateUtils.format(startdate));
                    if (enddate != null) {
                        view.getPageCache().put("planenddate", DateUtils.format(enddate));
                    }
                }
            }
            return true;
        }
    }

    /**
     * Runs the engine registered for entityName once per item and joins the detail rows of every
     * successful run. Failed runs are skipped silently, so the result may be empty. entityName
     * must be a key in DraftCalculateServiceFactory's engine map.
     */
    public static List<DynamicObject> getDataByRunEngine(List<DynamicObject> items, String entityName, Long orgid,
                                                         Long taxofficeId, Date collectionDate, String isxxwlqy, Long accountOrgId) {
        EngineService engineService = DraftCalculateServiceFactory.getEngineService(entityName);
        List<DynamicObject> detailList = new ArrayList<>(8);
        // The tax org and the change-effect parameter depend only on orgid, so they are loaded
        // once, outside the loop.
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
        Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgid);
        for (DynamicObject item : items) {
            Date skssqq = item.getDate("skssqq");
            Date skssqz = item.getDate("skssqz");
            String itemTaxtype = item.getString("taxtype");
            // The policy type is looked up per item because it depends on that item's own period
            // start and end.
            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgid, skssqq, skssqz, true);
            EngineModel model = new EngineModel(taxorg.getString("id"),DateUtils.format(skssqq),DateUtils.format(skssqz))
            ;
            String taxlimit = item.getString("taxlimit");
            model.addCustom("taxlimit", taxlimit);
            model.addCustom("declaremonth", collectionDate);
            model.addCustom("taxoffice", String.valueOf(taxofficeId));
            model.addCustom("sbbid", 0L);
            model.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);
            model.addCustom("taxtype", itemTaxtype);
            model.addCustom("accountorg", accountOrgId);
            // The relief policy is set only for tax types not starting with ccs. isxxwlqy "1"
            // forces xxwlqy. "0" or empty clears the policy, but only when the looked-up type is
            // xxwlqy. Any other case uses the looked-up type unchanged. Example: isxxwlqy "0" with
            // a looked-up type of xxwlqy gives an empty policy; isxxwlqy "0" with any other type
            // keeps that type.
            if (!itemTaxtype.startsWith("ccs")) {
            	if("1".equals(isxxwlqy)) {
            		 model.addCustom("reliefPolicy", "xxwlqy");
            	}else if(("0".equals(isxxwlqy) || "".equals(isxxwlqy)) && "xxwlqy".equals(reliefPolicyType)) {
            		 model.addCustom("reliefPolicy", "");
            	}else {
                 model.addCustom("reliefPolicy", reliefPolicyType);
            	}
			}
            ApiResult apiResult = engineService.runEngine(model);
            if (apiResult.getSuccess()){
                // The cast is unchecked, so a successful engine run must return a List of
                // DynamicObject.
                List<DynamicObject> data = (List<DynamicObject>) apiResult.getData();
                detailList.addAll(data);
            }
        }
        return detailList;
    }

    /**
     * Widens the period to the earliest skssqq and latest skssqz across all rows. The range is
     * returned only if the org's change record for it has taxpayertype ybnsr and a register type
     * outside 410 to 413; otherwise the map is empty. Example: rows covering months 1 to 3 and
     * months 2 to 6 give the range months 1 to 6.
     */
    public static HashMap<String, Date> getXxwlqyDate(List<DynamicObject> declareQueryCollection,
                                                                                           DynamicObject taxMainInfo, DynamicObject taxOrg) {
        // The list must not be empty, because the first row seeds both bounds.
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
        String orgId = taxOrg.getString("id");
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, start, end);
        if (dynamicObject != null) {
            String taxpayertype = dynamicObject.getString("taxpayertype");
            // Fetched only when the caller passed null. If it is still null, the register type
            // becomes empty, which is not in the excluded list.
            if (taxMainInfo == null) {
                taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();

            }
            String registertype = taxMainInfo != null ? taxMainInfo.getString("registertype.number") : "";
            // 纳税人类型为一般纳税人，且纳税人性质不属于410-413
            if ("ybnsr".equals(taxpayertype) && !Arrays.asList("410", "411", "412", "413").contains(registertype)) {
                HashMap<String, Date> map = new HashMap<>(8);
                map.put("skssqq", start);
                map.put("skssqz", end);
                return map;

            }
        }
        return new HashMap<>(8);
    }

    /**
     * Loads the bd_currency record whose id is 1.
     */
    public static DynamicObject getCurrency() {
        return BusinessDataServiceHelper.loadSingle(1L, "bd_currency");
    }


}
