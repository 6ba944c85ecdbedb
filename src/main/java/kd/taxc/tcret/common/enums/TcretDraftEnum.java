package kd.taxc.tcret.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 申报底稿枚举：税种对应的底稿及申报明细与底稿分录的匹配字段
 */
public enum TcretDraftEnum {

    /**
     * Valued property and land rows match drafts on the source number; rented property, vehicle
     * and vessel rows on the source id.
     */
    FCS_BY_PRICE(TcretTypeEnum.FCS_BY_PRICE, "number"),

    FCS_BY_HIRE(TcretTypeEnum.FCS_BY_HIRE, "sourceid"),

    TDS(TcretTypeEnum.TDS, "number"),

    CCSCL(TcretTypeEnum.CCSCL, "sourceid"),

    CCSCB(TcretTypeEnum.CCSCB, "sourceid");

    private TcretTypeEnum tcretType;

    private String matchField;

    TcretDraftEnum(TcretTypeEnum tcretType, String matchField) {
        this.tcretType = tcretType;
        this.matchField = matchField;
    }

    /**
     * Null for a tax type that has no draft.
     */
    public static TcretDraftEnum getByTaxType(String taxType) {
        for (TcretDraftEnum value : values()) {
            if (value.getType().equals(taxType)) {
                return value;
            }
        }
        return null;
    }

    public static List<String> getTypeList() {
        List<String> types = new ArrayList<>(values().length);
        for (TcretDraftEnum value : values()) {
            types.add(value.getType());
        }
        return types;
    }

    public String getType() {
        return tcretType.getType();
    }

    public String getDraft() {
        return tcretType.getDraftEntity();
    }

    public String getMatchField() {
        return matchField;
    }

    public String getNameStr() {
        return tcretType.getTaxname().loadKDString();
    }
}
