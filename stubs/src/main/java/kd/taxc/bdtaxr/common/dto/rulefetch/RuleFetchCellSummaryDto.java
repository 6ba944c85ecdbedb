package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tax base module's fetch summary of one rule and report item, with its cards.
 */
public class RuleFetchCellSummaryDto {

    private final String entity;
    private final String ruleId;
    private final String formKey;
    private final String reportItem;
    private final BigDecimal amount;
    private final BigDecimal originAmount;
    private final String entryName;
    private final List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto(String entity, String ruleId, String formKey, String reportItem, BigDecimal amount,
            BigDecimal originAmount, String entryName) {
        this.entity = entity;
        this.ruleId = ruleId;
        this.formKey = formKey;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.entryName = entryName;
    }

    public String getEntity() {
        return entity;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getReportItem() {
        return reportItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }
}
