package kd.taxc.bdtaxr.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the tax base module's rule access-config service: finds the fetch rules that apply
 * to an org.
 */
public interface RuleAccessConfigService {

    List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter);
}
