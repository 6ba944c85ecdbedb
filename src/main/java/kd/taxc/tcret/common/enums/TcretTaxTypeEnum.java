/*
 * Lists each tax sub-item with its category code, sub-item code (taxtype), base tax id taken from
 * DeclareTaxType, optional source entity, and localized names for category and sub-item. The
 * static lookups scan values() in declaration order and return the first match's field, or null
 * when nothing matches. Several constants share one category and base tax id, so a category lookup
 * returns the first declared of them. TAXTYPE_QS has a null category and is handled by taxtype in
 * the category-based lookups. setTaxtype changes the code on the shared constant, and every lookup
 * here reads that code.
 */
package kd.taxc.tcret.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * 财产和行为税税种及细目
 */
public enum TcretTaxTypeEnum {

    TAXTYPE_FCS_PRICE("fcs", "fcscj", DeclareTaxType.FCS.getBaseTaxId(), "tdm_fcs_basic_info", new MultiLangEnumBridge("房产税", "TcretTaxTypeEnum_0", "taxc-tcret"), new MultiLangEnumBridge("房产税（从价）", "TcretTaxTypeEnum_1", "taxc-tcret")),

    TAXTYPE_FCS_HIRE("fcs", "fcscz", DeclareTaxType.FCS.getBaseTaxId(), "tdm_house_rental_info", new MultiLangEnumBridge("房产税", "TcretTaxTypeEnum_0", "taxc-tcret"), new MultiLangEnumBridge("房产税（从租）", "TcretTaxTypeEnum_2", "taxc-tcret")),

    TAXTYPE_FCS_TDS("cztdsys", "cztdsys", DeclareTaxType.CZTDSYS.getBaseTaxId(), "tdm_tds_basic_info", new MultiLangEnumBridge("城镇土地使用税", "TcretTaxTypeEnum_3", "taxc-tcret"), new MultiLangEnumBridge("城镇土地使用税", "TcretTaxTypeEnum_3", "taxc-tcret")),


    TAXTYPE_YHS_AC("yhs", "yhsac", DeclareTaxType.YHS.getBaseTaxId(), "tcret_yhs_tax_source_info", new MultiLangEnumBridge("印花税", "TcretTaxTypeEnum_4", "taxc-tcret"), new MultiLangEnumBridge("印花税（按次）", "TcretTaxTypeEnum_5", "taxc-tcret")),

    TAXTYPE_YHS_AQ("yhs", "yhsaq", DeclareTaxType.YHS.getBaseTaxId(), "tcret_yhs_tax_source_info", new MultiLangEnumBridge("印花税", "TcretTaxTypeEnum_4", "taxc-tcret"), new MultiLangEnumBridge("印花税（按期）", "TcretTaxTypeEnum_6", "taxc-tcret")),

    /**
     * Built with the five-argument constructor, so its sourceEntity stays null and
     * getSourceEntity("hbsaq") returns null.
     */
    TAXTYPE_HBS_AQ("hjbhs", "hbsaq", DeclareTaxType.HBS.getBaseTaxId(), new MultiLangEnumBridge("环境保护税", "TcretTaxTypeEnum_7", "taxc-tcret"), new MultiLangEnumBridge("环保税（按期）", "TcretTaxTypeEnum_8", "taxc-tcret")),

    TAXTYPE_CCS_CL("ccs", "ccscl", DeclareTaxType.CCSYS.getBaseTaxId(), "tdm_car_tax_fund_info", new MultiLangEnumBridge("车船税", "TcretTaxTypeEnum_9", "taxc-tcret"), new MultiLangEnumBridge("车船税（车辆）", "TcretTaxTypeEnum_10", "taxc-tcret")),

    TAXTYPE_CCS_CB("ccs", "ccscb", DeclareTaxType.CCSYS.getBaseTaxId(), "tdm_ship_tax_fund_info", new MultiLangEnumBridge("车船税", "TcretTaxTypeEnum_9", "taxc-tcret"), new MultiLangEnumBridge("车船税（船舶）", "TcretTaxTypeEnum_11", "taxc-tcret")),

    /**
     * Category is null; getBaseTaxIdByCategory and getCateGoryByTaxtype test this constant's
     * taxtype "qs" before their per-value match.
     */
    TAXTYPE_QS(null, "qs", DeclareTaxType.QS.getBaseTaxId(), "tdm_qishui_dj", new MultiLangEnumBridge("契税", "TcretTaxTypeEnum_12", "taxc-tcret"), new MultiLangEnumBridge("契税", "TcretTaxTypeEnum_12", "taxc-tcret")),

    TAXTYPE_TDZZS("tdzzs", "tdzzs", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"), new MultiLangEnumBridge("土地增值税（尾盘）", "TcretTaxTypeEnum_14", "taxc-tcret")),

    TAXTYPE_TDZZSYJ("tdzzs", "tdzzsyj", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"), new MultiLangEnumBridge("土地增值税（预征）", "TcretTaxTypeEnum_15", "taxc-tcret")),

    TAXTYPE_TDZZSQS("tdzzs", "tdzzsqs", DeclareTaxType.TDZZS.getBaseTaxId(), "tcret_tdzzssy_list", new MultiLangEnumBridge("土地增值税", "TcretTaxTypeEnum_13", "taxc-tcret"), new MultiLangEnumBridge("土地增值税（清算）", "TcretTaxTypeEnum_16", "taxc-tcret")),

    TAXTYPE_ZYS_AY("zys", "zysay", DeclareTaxType.ZYS.getBaseTaxId(), "tcret_zys_collect", new MultiLangEnumBridge("资源税", "TcretTaxTypeEnum_17", "taxc-tcret"), new MultiLangEnumBridge("资源税（按月）", "TcretTaxTypeEnum_18", "taxc-tcret")),

    TAXTYPE_ZYS_AJ("zys", "zysaj", DeclareTaxType.ZYS.getBaseTaxId(), "tcret_zys_collect", new MultiLangEnumBridge("资源税", "TcretTaxTypeEnum_17", "taxc-tcret"), new MultiLangEnumBridge("资源税（按季）", "TcretTaxTypeEnum_19", "taxc-tcret")),

    TAXTYPE_ZYS_AC("zys", "zysac", DeclareTaxType.ZYS.getBaseTaxId(), "tcret_zys_collect", new MultiLangEnumBridge("资源税", "TcretTaxTypeEnum_17", "taxc-tcret"), new MultiLangEnumBridge("资源税（按次）", "TcretTaxTypeEnum_20", "taxc-tcret"));
    /**
     * Shared by all sub-items of one tax; null only for TAXTYPE_QS.
     */
    private String category;
    /**
     * Distinct across the declared constants, so each taxtype lookup matches at most one entry.
     */
    private String taxtype;
    private Long baseTaxId;
    private String sourceEntity;

    private MultiLangEnumBridge categoryName;
    private MultiLangEnumBridge taxtypeName;

    TcretTaxTypeEnum( String category, String taxtype, Long baseTaxId, String sourceEntity,
                      MultiLangEnumBridge categoryName, MultiLangEnumBridge taxtypeName) {
        this.category = category;
        this.taxtype = taxtype;
        this.baseTaxId = baseTaxId;
        this.sourceEntity = sourceEntity;
        this.categoryName = categoryName;
        this.taxtypeName = taxtypeName;
    }

    /**
     * Leaves sourceEntity at its default null.
     */
    TcretTaxTypeEnum( String category, String taxtype, Long baseTaxId,
                      MultiLangEnumBridge categoryName, MultiLangEnumBridge taxtypeName) {
        this.category = category;
        this.taxtype = taxtype;
        this.baseTaxId = baseTaxId;
        this.categoryName = categoryName;
        this.taxtypeName = taxtypeName;
    }

    public String getCategory() {
        return category;
    }

    public String getTaxtype() {
        return taxtype;
    }

    /**
     * Enum constants are single JVM-wide instances, so this change is seen by every later call to
     * the lookups below.
     */
    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getSourceEntity() {
        return this.sourceEntity;
    }

    public MultiLangEnumBridge getCategoryName() {
        return categoryName;
    }

    public MultiLangEnumBridge getTaxtypeName() {
        return taxtypeName;
    }

    /**
     * 根据枚举的taxType 返回对应的枚举类 baseTaxId
     *
     * @param taxtype
     * @return baseTaxId
     */
    public static Long getBaseTaxIdByTaxtype(String taxtype) {
        // A null argument fails every equals test and yields null; for example, "zysaj" gives the
        // ZYS base tax id.
        for (TcretTaxTypeEnum value : TcretTaxTypeEnum.values()) {
            if (value.taxtype.equals(taxtype)) {
                return value.getBaseTaxId();
            }
        }
        return null;
    }

    /**
     * 根据枚举的category 返回对应的枚举类 baseTaxId
     *
     * @param category
     * @return baseTaxId
     */
    public static String getBaseTaxIdByCategory(String category) {
        // The QS test does not depend on value, so "qs" returns QS's id on the first pass;
        // otherwise the first constant whose category matches wins, e.g. "zys" resolves through
        // TAXTYPE_ZYS_AY, and all three zys entries carry the same id.
        for (TcretTaxTypeEnum value : TcretTaxTypeEnum.values()) {
            // 契税没有category，按taxtype匹配
            if (TAXTYPE_QS.getTaxtype().equals(category)) {
                return TAXTYPE_QS.getBaseTaxId().toString();
            }
            // The null check skips TAXTYPE_QS, whose category is null.
            if (value.getCategory() != null && value.getCategory().equals(category)) {
                return String.valueOf(value.getBaseTaxId());
            }
        }
        return null;
    }

    /**
     * For "qs" returns "qs" itself because QS has no category; for "zysaj" returns "zys"; unknown
     * codes give null.
     */
    public static String getCateGoryByTaxtype(String taxtype) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : values()) {
            if (TAXTYPE_QS.getTaxtype().equals(taxtype)) {
                return TAXTYPE_QS.getTaxtype();
            }
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getCategory();
            }
        }
        return null;
    }

    /**
     * 按taxtype获取数据源
     *
     * @param taxtype
     * @return sourceEntity
     */
    public static String getSourceEntity(String taxtype) {
        // Returns null both for no match and for TAXTYPE_HBS_AQ, whose source entity was never
        // set.
        for (TcretTaxTypeEnum tcretTaxTypeEnum : values()) {
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getSourceEntity();
            }
        }
        return null;
    }

    /**
     * Resolves the category name through loadKDString at call time, so the text follows the
     * current language.
     */
    public static String getCategoryName(String taxtype) {
        for (TcretTaxTypeEnum tcretTaxTypeEnum : values()) {
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getCategoryName().loadKDString();
            }
        }
        return null;
    }

    /**
     * 获取细目名称
     *
     * @param taxtype
     * @return
     */
    public static String getTaxtypeName(String taxtype) {
        // Same scan as getCategoryName but loads the sub-item name; for sub-items such as
        // TAXTYPE_FCS_TDS the two names are identical.
        for (TcretTaxTypeEnum tcretTaxTypeEnum : values()) {
            if (tcretTaxTypeEnum.getTaxtype().equals(taxtype)) {
                return tcretTaxTypeEnum.getTaxtypeName().loadKDString();
            }
        }
        return null;
    }

    /**
     * 按国际化的大税种名称获取category
     * @param categoryName
     * @return
     */
    public static String getTaxtypeByCategoryName(String categoryName) {
        // Compares against the localized text of the current language, so the argument must be in
        // that language; the first constant with that name wins, and for TAXTYPE_QS the result is
        // its null category, the same as a miss.
        for (TcretTaxTypeEnum tcretTaxTypeEnum : values()) {
            if (tcretTaxTypeEnum.getCategoryName().loadKDString().equals(categoryName)) {
                return tcretTaxTypeEnum.getCategory();
            }
        }
        return null;
    }
}
