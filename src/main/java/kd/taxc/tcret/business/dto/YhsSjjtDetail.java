/*
 * Mutable holder for one rule-fetched detail row of a stamp-duty accrual, with a getter and a
 * setter per field and no logic. It carries the organisation, the period, the tax item, two
 * amounts, and the rule settings behind the row, such as table, amount field, business dimension,
 * data direction and filter condition. Every field is a reference type and stays null until it is
 * set.
 */
package kd.taxc.tcret.business.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 印花税实际计提的规则取数明细
 */
public class YhsSjjtDetail {

    private Long org;
    /**
     * Kept apart from org; the class never checks that the two match.
     */
    private Long accountorg;
    /**
     * skssqq and skssqz are mutable Date objects stored by reference through their setters.
     */
    private Date skssqq;
    private Date skssqz;
    private String taxitem;
    private Long subtaxitem;
    /**
     * Independent of fetchamount; nothing here sets one from the other, so both must be filled
     * explicitly.
     */
    private BigDecimal amount;
    /**
     * Held as a String, not a boolean, and never parsed inside this class.
     */
    private String absolute;
    /**
     * A String, kept separately from the Date fields skssqq and skssqz; the class does not tie
     * them together.
     */
    private String taxperiod;
    /**
     * A String, the same type as the ruleid field of YhsSjjtAdjust, so values from the two classes
     * compare directly.
     */
    private String ruleid;
    /**
     * A Long, like amountfield, unlike the String-typed fields around them.
     */
    private Long table;
    private String type;
    /**
     * Held as text, so any ordering done on it by callers is lexical, not numeric.
     */
    private String serialno;
    private String bizname;
    private String datatype;
    /**
     * A BigDecimal that stays null until set, the same as amount.
     */
    private BigDecimal fetchamount;
    private Long amountfield;
    /**
     * bizdimensionid, bizdimensionname and bizdimensiontype are set one by one, and the class does
     * not check that they describe the same dimension.
     */
    private String bizdimensionid;
    private String bizdimensionname;
    private String bizdimensiontype;
    /**
     * Held as raw text, and this class does not interpret it.
     */
    private String datadirection;
    /**
     * Held as raw text; the class stores it without parsing or validation.
     */
    private String filtercondition;
    /**
     * Held as a plain String, with no parsing or structure in this class.
     */
    private String businessmap;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(Long accountorg) {
        this.accountorg = accountorg;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(Date skssqq) {
        this.skssqq = skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(Date skssqz) {
        this.skssqz = skssqz;
    }

    public String getTaxitem() {
        return taxitem;
    }

    public void setTaxitem(String taxitem) {
        this.taxitem = taxitem;
    }

    public Long getSubtaxitem() {
        return subtaxitem;
    }

    public void setSubtaxitem(Long subtaxitem) {
        this.subtaxitem = subtaxitem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getAbsolute() {
        return absolute;
    }

    public void setAbsolute(String absolute) {
        this.absolute = absolute;
    }

    public String getTaxperiod() {
        return taxperiod;
    }

    public void setTaxperiod(String taxperiod) {
        this.taxperiod = taxperiod;
    }

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public Long getTable() {
        return table;
    }

    public void setTable(Long table) {
        this.table = table;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerialno() {
        return serialno;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getBizname() {
        return bizname;
    }

    public void setBizname(String bizname) {
        this.bizname = bizname;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public BigDecimal getFetchamount() {
        return fetchamount;
    }

    public void setFetchamount(BigDecimal fetchamount) {
        this.fetchamount = fetchamount;
    }

    public Long getAmountfield() {
        return amountfield;
    }

    public void setAmountfield(Long amountfield) {
        this.amountfield = amountfield;
    }

    public String getBizdimensionid() {
        return bizdimensionid;
    }

    public void setBizdimensionid(String bizdimensionid) {
        this.bizdimensionid = bizdimensionid;
    }

    public String getBizdimensionname() {
        return bizdimensionname;
    }

    public void setBizdimensionname(String bizdimensionname) {
        this.bizdimensionname = bizdimensionname;
    }

    public String getBizdimensiontype() {
        return bizdimensiontype;
    }

    public void setBizdimensiontype(String bizdimensiontype) {
        this.bizdimensiontype = bizdimensiontype;
    }

    public String getDatadirection() {
        return datadirection;
    }

    public void setDatadirection(String datadirection) {
        this.datadirection = datadirection;
    }

    public String getFiltercondition() {
        return filtercondition;
    }

    public void setFiltercondition(String filtercondition) {
        this.filtercondition = filtercondition;
    }

    public String getBusinessmap() {
        return businessmap;
    }

    public void setBusinessmap(String businessmap) {
        this.businessmap = businessmap;
    }
}
