package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;

/**
 * Stand-in for the tax base module's rule access-config base. A rule applies when it is enabled
 * ("enable" = "1"). A sharing plan row links an org (orgentity.orgid) to a shared rule
 * (ruleentity.ruleid).
 */
public abstract class AbstractRuleAccessConfigService implements RuleAccessConfigService {

    protected static final String accessConfig_Org = "org";
    protected static final String accessConfig_RuleType = "ruletype";
    protected static final String sharingPlan_Org = "orgentity.orgid";
    protected static final String sharingPlan_Rule = "ruleentity.ruleid";

    protected String accessConfigEntityName;
    protected String accessConfigSelectFields;
    protected String sharingplanEntityName;

    protected List<QFilter> buildEnableQfilter(String entity) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("enable", "=", "1"));
        return list;
    }

    public List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(sharingPlan_Org, "=", orgId));
        if (sharingPlanWhereFilter != null) {
            filters.add(sharingPlanWhereFilter);
        }
        return new ArrayList<>(QueryServiceHelper.query(sharingplanEntityName, sharingPlan_Rule, filters.toArray(new QFilter[0])));
    }
}
