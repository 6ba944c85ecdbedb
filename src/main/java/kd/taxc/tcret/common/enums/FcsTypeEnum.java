/*
 * Describes three tax kinds, each with the entity names and field keys used to read its source
 * records and summaries, plus a tax category number and an org field key. Both static lookups scan
 * values() in declaration order and return the first constant whose code matches. When nothing
 * matches, including a null argument, they fall back to FCS_BY_PRICE instead of returning null.
 */
package kd.taxc.tcret.common.enums;

/**
 * 房产
 */
public enum FcsTypeEnum {

    FCS_BY_PRICE("fcscj", "tdm_fcs_basic_info", "tcret_pbt_fcs_price_sum", "taxpaylimit", "acquiredate", "changedate", 7L,"accountorg"),
    /**
     * Unlike the other two constants, this one reads its date fields through the
     * "rententryentity." entry path and its org from "accorg".
     */
    FCS_BY_HIRE("fcscz", "tdm_house_rental_info", "tcret_pbt_fcs_hire_sum", "fcsbyhirelimit", "rententryentity.startdate", "rententryentity.enddate", 7L,"accorg"),
    TDS("cztdsys", "tdm_tds_basic_info", "tcret_pbt_tds_sum", "taxtimelimit", "obtaintime", "changetime", 9L,"accountorg");

    private String type;

    private String sourceEntity;

    private String entityName;

    private String taxtimelimitKey;

    private String acquiredateKey;

    private String changedateKey;

    private Long taxCategory;

    private String accountOrg;

    FcsTypeEnum(String type, String sourceEntity, String entityName, String taxtimelimitKey, String acquiredateKey, String changedateKey, Long taxCategory, String accountOrg) {
        this.type = type;
        this.sourceEntity = sourceEntity;
        this.entityName = entityName;
        this.taxtimelimitKey = taxtimelimitKey;
        this.acquiredateKey = acquiredateKey;
        this.changedateKey = changedateKey;
        this.taxCategory = taxCategory;
        this.accountOrg = accountOrg;
    }

    /**
     * Never returns null, so callers cannot tell a real FCS_BY_PRICE match from a miss; for
     * example, an unknown entity name yields FCS_BY_PRICE.
     */
    public static FcsTypeEnum getBySourceEntity(String sourceEntity) {
        for (FcsTypeEnum value : values()) {
            if (value.getSourceEntity().equals(sourceEntity)) {
                return value;
            }
        }
        return FCS_BY_PRICE;
    }

    /**
     * Matches on the type code, for example "cztdsys" gives TDS; any other or null code falls back
     * to FCS_BY_PRICE.
     */
    public static FcsTypeEnum getByTaxType(String taxType) {
        for (FcsTypeEnum value : values()) {
            if (value.getType().equals(taxType)) {
                return value;
            }
        }
        return FCS_BY_PRICE;
    }

    public String getType() {
        return type;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTaxtimelimitKey() {
        return taxtimelimitKey;
    }

    public String getAcquiredateKey() {
        return acquiredateKey;
    }

    public String getChangedateKey() {
        return changedateKey;
    }

    public String getAccountOrg() {
        return accountOrg;
    }

    public Long getTaxCategory() {
        return taxCategory;
    }
}
