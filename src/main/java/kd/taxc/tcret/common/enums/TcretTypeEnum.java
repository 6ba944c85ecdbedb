/*
 * Maps a tax type code to its draft form, source entity, summary entity with its "_tp"
 * counterpart, and a localized tax name. The static lookups scan values() in declaration order and
 * return the first constant with that code. On a miss they return an empty string instead of null.
 * The first three codes and their source and summary entities are the same as those in
 * FcsTypeEnum.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 财产和行为特征枚举
 */
public enum TcretTypeEnum {
    FCS_BY_PRICE("fcscj", "tcret_fcscj_taxdraft", "tdm_fcs_basic_info", "tcret_pbt_fcs_price_sum", "tcret_pbt_fcs_price_sum_tp", new MultiLangEnumBridge("从价计征房产税", "TcretTypeEnum_0", "taxc-tcret")),

    FCS_BY_HIRE("fcscz", "tcret_fcscz_taxdraft","tdm_house_rental_info", "tcret_pbt_fcs_hire_sum", "tcret_pbt_fcs_hire_sum_tp", new MultiLangEnumBridge("从租计征房产税", "TcretTypeEnum_1", "taxc-tcret")),

    TDS("cztdsys", "tcret_cztds_taxdraft","tdm_tds_basic_info", "tcret_pbt_tds_sum", "tcret_pbt_tds_sum_tp", new MultiLangEnumBridge("城镇土地使用税", "TcretTypeEnum_2", "taxc-tcret")),

    /**
     * CCSCL and CCSCB share draft, summary and "_tp" entities and differ only in code, source
     * entity and name, so getDraftByType returns the same form for both.
     */
    CCSCL("ccscl", "tcret_ccs_taxdraft", "tdm_car_tax_fund_info", "tcret_pbt_ccs_sum", "tcret_pbt_ccs_sum_tp", new MultiLangEnumBridge("车辆税", "TcretTypeEnum_3", "taxc-tcret")),

    CCSCB("ccscb", "tcret_ccs_taxdraft", "tdm_ship_tax_fund_info", "tcret_pbt_ccs_sum", "tcret_pbt_ccs_sum_tp", new MultiLangEnumBridge("船舶税", "TcretTypeEnum_4", "taxc-tcret"));

    private String type;

    private String draftEntity;

    private String sourceEntity;

    private String entityName;

    private String entityNameTp;

    private MultiLangEnumBridge taxname;

    TcretTypeEnum(String type, String draftEntity, String sourceEntity, String entityName, String entityNameTp, MultiLangEnumBridge taxname) {
        this.type = type;
        this.draftEntity = draftEntity;
        this.sourceEntity = sourceEntity;
        this.entityName = entityName;
        this.entityNameTp = entityNameTp;
        this.taxname = taxname;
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

    public String getEntityNameTp() {
        return entityNameTp;
    }

    public String getDraftEntity() { return draftEntity; }

    public MultiLangEnumBridge getTaxname() {
        return taxname;
    }

    /**
     * Reads the field directly, not through getType; a null type fails every match and gives an
     * empty string.
     */
    public static String getEntityNameTpByType(String type) {
        for (TcretTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value.getEntityNameTp();
            }
        }
        return "";
    }

    /**
     * For example, "fcscz" gives "tcret_fcscz_taxdraft"; unknown codes give an empty string.
     */
    public static String getDraftByType(String type) {
        for (TcretTypeEnum value : values()) {
            if (value.getType().equals(type)) {
                return value.getDraftEntity();
            }
        }
        return "";
    }

    /**
     * Loads the localized name at call time, so it follows the current language; unknown codes
     * give an empty string, not null.
     */
    public static String getTaxName(String type) {
        for (TcretTypeEnum value : values()) {
            if (value.getType().equals(type)) {
                return value.getTaxname().loadKDString();
            }
        }
        return "";
    }

}
