/*
 * Mutable holder for one adjustment entry on a stamp-duty accrual card, with a getter and a setter
 * per field and no validation. Every field is a reference type and stays null until it is set. It
 * is one of the three lists carried by YhsSjjtData.
 */
package kd.taxc.tcret.business.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 印花税实际计提的卡片调整信息（ruleid 为0的是手工录入卡片）
 */
public class YhsSjjtAdjust {

    /**
     * Held as a String, so the manual-entry marker of 0 is compared as text, not as a number.
     */
    private String ruleid;
    private String titlename;
    private String taxitem;
    /**
     * amount, adjustamount and totalamount are independent; nothing in this class derives
     * totalamount from the other two, so whoever fills the object sets all three.
     */
    private BigDecimal amount;
    private BigDecimal adjustamount;
    private BigDecimal totalamount;
    private String adjustexplain;
    /**
     * org and accountorg are separate boxed values, and nothing here requires them to match.
     */
    private Long org;
    /**
     * skssqq and skssqz are mutable Date objects; the setters store the given reference, so later
     * changes to the caller's Date show through the getters.
     */
    private Date skssqq;
    private Date skssqz;
    private Long accountorg;
    /**
     * A Long, while taxitem is a String.
     */
    private Long subtaxitem;
    /**
     * A String, whereas subtaxitem is a Long.
     */
    private String bizdimensionid;

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public String getTitlename() {
        return titlename;
    }

    public void setTitlename(String titlename) {
        this.titlename = titlename;
    }

    public String getTaxitem() {
        return taxitem;
    }

    public void setTaxitem(String taxitem) {
        this.taxitem = taxitem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAdjustamount() {
        return adjustamount;
    }

    public void setAdjustamount(BigDecimal adjustamount) {
        this.adjustamount = adjustamount;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public String getAdjustexplain() {
        return adjustexplain;
    }

    public void setAdjustexplain(String adjustexplain) {
        this.adjustexplain = adjustexplain;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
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

    public Long getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(Long accountorg) {
        this.accountorg = accountorg;
    }

    public Long getSubtaxitem() {
        return subtaxitem;
    }

    public void setSubtaxitem(Long subtaxitem) {
        this.subtaxitem = subtaxitem;
    }

    public String getBizdimensionid() {
        return bizdimensionid;
    }

    public void setBizdimensionid(String bizdimensionid) {
        this.bizdimensionid = bizdimensionid;
    }
}
