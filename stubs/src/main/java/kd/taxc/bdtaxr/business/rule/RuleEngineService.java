package kd.taxc.bdtaxr.business.rule;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * Stand-in for the tax base module's rule engine: fetches the amounts of the matching rules.
 */
public interface RuleEngineService {

    RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto);
}
