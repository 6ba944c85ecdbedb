/*
 * Describes the two vehicle and vessel tax source kinds. For each it gives the entity to query and
 * the field names holding the org, the declaration month and the start date, so one query builder
 * serves either kind. getByTaxType scans the constants in declaration order.
 */
package kd.taxc.tcret.common.enums;

/**
 * 车船税税源类型
 */
public enum CcsTypeEnum {

    /**
     * Vehicles and vessels name their org, declaration month and start date fields differently.
     */
    CCSCL("ccscl", "tdm_car_tax_fund_info", "org", "sbqx", "vehicleregdate"),

    CCSCB("ccscb", "tdm_ship_tax_fund_info", "orgfield", "sbyf", "ownershipdate");

    private String type;

    private String sourceEntity;

    private String org;

    private String sbqx;

    private String start;

    CcsTypeEnum(String type, String sourceEntity, String org, String sbqx, String start) {
        this.type = type;
        this.sourceEntity = sourceEntity;
        this.org = org;
        this.sbqx = sbqx;
        this.start = start;
    }

    /**
     * Null for an unknown tax type.
     */
    public static CcsTypeEnum getByTaxType(String taxType) {
        for (CcsTypeEnum value : values()) {
            // equals is called on the constant's code, so a null taxType matches nothing and
            // yields null.
            if (value.getType().equals(taxType)) {
                return value;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public String getOrg() {
        return org;
    }

    public String getSbqx() {
        return sbqx;
    }

    public String getStart() {
        return start;
    }
}
