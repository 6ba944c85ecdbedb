package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the tax base module's fetch detail: one rule grid row with what it fetched.
 */
public class RuleFetchDetailDto {

    private final Date skssqq;
    private final Date skssqz;
    private final String bizName;
    private final Long dataSource;
    private final Long amountField;
    private final String fetchType;
    private final String direction;
    private final BigDecimal fetchAmount;
    private final BigDecimal originAmount;
    private final String absolute;
    private final String filterCondition;

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, Long dataSource, Long amountField,
            String fetchType, String direction, BigDecimal fetchAmount, BigDecimal originAmount, String absolute,
            String filterCondition) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.direction = direction;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
    }

    public String getBizName() {
        return bizName;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }
}
