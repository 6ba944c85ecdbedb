/*
 * Carries one adjustment of the stamp tax actual accrual as a plain mutable bean. It holds the
 * amounts before and after, an explanation, the rule it came from, and the org, creator and
 * creation time. It holds no logic: every field starts null and each getter returns exactly what
 * its setter stored.
 */
package kd.taxc.tcret.business.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 印花税实际计提的调整记录（adjusttype 1 规则卡片，2 手工录入）
 */
public class YhsSjjtRecord {

    private String adjusttype;
    /**
     * Nothing here ties ruleid to adjusttype, so a manually entered record may carry any id or
     * null.
     */
    private Long ruleid;
    private String title;
    /**
     * The two amounts are kept side by side without rounding, and their difference is not stored
     * here.
     */
    private BigDecimal preadjust;
    private BigDecimal postadjust;
    private String adjustexplain;
    private Long org;
    private Long creator;
    private Date createtime;

    public String getAdjusttype() {
        return adjusttype;
    }

    public void setAdjusttype(String adjusttype) {
        this.adjusttype = adjusttype;
    }

    public Long getRuleid() {
        return ruleid;
    }

    public void setRuleid(Long ruleid) {
        this.ruleid = ruleid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BigDecimal getPreadjust() {
        return preadjust;
    }

    public void setPreadjust(BigDecimal preadjust) {
        this.preadjust = preadjust;
    }

    public BigDecimal getPostadjust() {
        return postadjust;
    }

    public void setPostadjust(BigDecimal postadjust) {
        this.postadjust = postadjust;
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

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
