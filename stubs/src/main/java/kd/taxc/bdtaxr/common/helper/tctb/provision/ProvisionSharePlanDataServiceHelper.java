package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's provision share plan service: the share plans of orgs
 * (entity tctb_provision_shareplan: enable, org, taxsystem, entry ruleentity.rule) whose rule
 * (entity tctb_provision_rule) is of the tax category and valid in the date range, read from
 * the store. One row per matching plan rule.
 */
public class ProvisionSharePlanDataServiceHelper {

    private static final String FIELDS = "id,enable,org.id,ruleentity.rule.id,ruleentity.rule.enable,"
            + "ruleentity.rule.provisiondimension,ruleentity.rule.isdimprovision,ruleentity.rule.startdate,ruleentity.rule.enddate";

    public static TaxResult<DynamicObjectCollection> queryTaxSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxSystemId, Date start, Date end) {
        QFilter validTo = new QFilter("ruleentity.rule.enddate", "is null", null)
                .or(new QFilter("ruleentity.rule.enddate", ">=", start));
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("taxsystem", "=", taxSystemId),
                new QFilter("ruleentity.rule.taxcategory", "=", categoryId),
                new QFilter("ruleentity.rule.startdate", "<=", end), validTo};
        return TaxResult.ok(QueryServiceHelper.query("tctb_provision_shareplan", FIELDS, filters));
    }

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxSystemId, Date start, Date end) {
        return queryTaxSharePlanByOrgIdsAndCategoryIdAndDateRange(orgIds, categoryId, taxSystemId, start, end);
    }
}
