package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tax base module's fetch card: one rule's amount for an org, with its detail rows.
 */
public class RuleFetchCardDto {

    private final String name;
    private final String ruleId;
    private final String ruleName;
    private final Long orgId;
    private final BigDecimal amount;
    private final List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto(String name, String ruleId, String ruleName, Long orgId, BigDecimal amount) {
        this.name = name;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.orgId = orgId;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public List<RuleFetchDetailDto> getRuleFetchDetailList() {
        return ruleFetchDetailList;
    }
}
