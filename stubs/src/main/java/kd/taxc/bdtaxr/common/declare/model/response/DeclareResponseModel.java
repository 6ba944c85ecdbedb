package kd.taxc.bdtaxr.common.declare.model.response;

/**
 * Stand-in for the tax base module's declaration response model: the declaration record's id and
 * number, or the error message when it could not be made.
 */
public class DeclareResponseModel {

    private Long id;
    private String billNo;
    private String errorMessage;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
