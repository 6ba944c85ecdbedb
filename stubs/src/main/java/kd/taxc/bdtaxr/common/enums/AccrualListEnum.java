package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * Stand-in for the tax base module's accrual tax types: base tax id to tax type code.
 */
public enum AccrualListEnum {
    ZYS(DeclareTaxType.ZYS, "zys"), FCS(DeclareTaxType.FCS, "fcs"), CCS(DeclareTaxType.CCSYS, "ccs"),
    CZTDSYS(DeclareTaxType.CZTDSYS, "cztdsys"), TDZZS(DeclareTaxType.TDZZS, "tdzzs"), QS(DeclareTaxType.QS, "qs"),
    YHS(DeclareTaxType.YHS, "yhs"), HBS(DeclareTaxType.HBS, "hjbhs");

    private final DeclareTaxType taxType;
    private final String taxtype;

    AccrualListEnum(DeclareTaxType taxType, String taxtype) {
        this.taxType = taxType;
        this.taxtype = taxtype;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public static AccrualListEnum valueOfBaseTaxId(long baseTaxId) {
        for (AccrualListEnum e : values()) {
            if (e.taxType.getBaseTaxId() == baseTaxId) {
                return e;
            }
        }
        return null;
    }
}
