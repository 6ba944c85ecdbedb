/*
 * Registers a single rule engine, ZysCollectRuleEngineServiceImpl, with the inherited calculation
 * flow that ZysCollectEngine runs, creating a new engine instance on each registration call.
 */
package kd.taxc.tcret.business.zys;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;

public class ZysCollectCalculateServiceImpl extends AbstractRuleCalculateService {

    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList();
        list.add(new ZysCollectRuleEngineServiceImpl());
        return list;
    }
}
