package kd.taxc.bdtaxr.common.constant;

/**
 * Stand-in for the tax base module's rule-fetch constants.
 */
public class RuleFetchConstant {

    public static final Long DEFALUT_TAXSYSTEM = AccrualConstant.TAXSYSTEM_CHINA;
    public static final Long DEFALUT_TAXAREAGROUP = 1L;
}
