package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

/**
 * Stand-in for the tax base module's declaration request: the org, the execution date, whether the
 * taxes are declared together, and the tax categories (comma list).
 */
public class DeclareRequest {

    private String orgId;
    private Date executeTime;
    private Boolean combineDeclare;
    private String taxcatetory;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public Boolean getCombineDeclare() {
        return combineDeclare;
    }

    public void setCombineDeclare(Boolean combineDeclare) {
        this.combineDeclare = combineDeclare;
    }

    public String getTaxcatetory() {
        return taxcatetory;
    }

    public void setTaxcatetory(String taxcatetory) {
        this.taxcatetory = taxcatetory;
    }
}
