package kd.taxc.bdtaxr.common.taxdeclare.dto;

/**
 * Stand-in for the tax base module's taxable-list row: the statuses a new row starts with.
 */
public class TaxableListDto {

    public static final String DECLARESTATUS_WBZ = "unstarted";
    public static final String PAYSTATUS_WJK = "unpaid";
    public static final String DRAFTSTATUS_WXBZ = "unstarted";
}
