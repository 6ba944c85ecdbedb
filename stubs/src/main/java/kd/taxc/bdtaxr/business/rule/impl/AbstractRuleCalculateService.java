/*
 * Results are kept in engine order, null ones too.
 */
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * Stand-in for the tax base module's rule calculation: runs each registered engine in order.
 */
public abstract class AbstractRuleCalculateService {

    protected abstract List<RuleEngineService> registerRuleEngineService();

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto engineParamDto) {
        List<RuleFetchMainDto> result = new ArrayList<>();
        for (RuleEngineService engine : registerRuleEngineService()) {
            result.add(engine.businessHandler(engineParamDto));
        }
        return result;
    }
}
