package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tax base module's declaration request model: what the declaration service needs
 * to create or refresh a declaration record (tcvat_nsrxx). Crosses the service boundary as JSON.
 */
public class DeclareRequestModel {

    private Long id;
    private Long orgId;
    private String billNo;
    private String templateType;
    private String skssqq;
    private String skssqz;
    private String operation;
    private Boolean refresh;
    private Map<String, String> businessValue = new HashMap<>();
    private Map<String, Object> extendParams = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Map<String, String> getBusinessValue() {
        return businessValue;
    }

    public void setBusinessValue(Map<String, String> businessValue) {
        this.businessValue = businessValue;
    }

    public void addBusinessValue(String key, String value) {
        businessValue.put(key, value);
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
