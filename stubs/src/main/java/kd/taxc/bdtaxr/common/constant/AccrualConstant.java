package kd.taxc.bdtaxr.common.constant;

/**
 * Stand-in for the tax base module's accrual constants.
 */
public class AccrualConstant {

    /** Id of the Chinese taxation system (the share plans' taxsystem). */
    public static final Long TAXSYSTEM_CHINA = 1L;
}
