package kd.taxc.bdtaxr.common.mq;

/**
 * Stand-in for the tax base module's declared tax types with their base tax (category) ids;
 * the project's own code uses 5 for resource tax, 7 for property tax and 9 for land-use tax.
 */
public enum DeclareTaxType {
    ZYS(5L), FCS(7L), CCSYS(8L), CZTDSYS(9L), TDZZS(10L), QS(11L), YHS(12L), HBS(13L);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
