/*
 * Maps each land appreciation tax declaration item to its source template type. It also gives the
 * row number that the item has in the main table and schedule one.
 */
package kd.taxc.tcret.common.enums;

/**
 * 土地增值税税源：申报细目与税源模板类型（尾盘 latwp、预征 latyj、清算 latqs）
 */
public enum TdzzsSourceEnum {

    TDZZS("tdzzs", "latwp", "9"),

    TDZZSYJ("tdzzsyj", "latyj", "10"),

    TDZZSQS("tdzzsqs", "latqs", "11");

    private String taxType;

    private String templateType;

    /**
     * 主表与附表一中的序号
     */
    private String xh;

    TdzzsSourceEnum(String taxType, String templateType, String xh) {
        this.taxType = taxType;
        this.templateType = templateType;
        this.xh = xh;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getXh() {
        return xh;
    }

    /**
     * 按申报细目取枚举，非土地增值税返回null
     */
    public static TdzzsSourceEnum valueOfTaxType(String taxType) {
        for (TdzzsSourceEnum value : values()) {
            // The stored code is compared with equals, so a null argument falls through all three
            // constants and returns null.
            if (value.taxType.equals(taxType)) {
                return value;
            }
        }
        return null;
    }
}
