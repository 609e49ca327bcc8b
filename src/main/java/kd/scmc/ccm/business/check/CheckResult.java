/*
 * Mutable holder for one bill's check outcome, with no validation in any setter.
 */
package kd.scmc.ccm.business.check;

/**
 * 单据的信用检查结果。
 */
public class CheckResult {
    /**
     * Defaults to false, so a result whose success is never set reads as failed.
     */
    private boolean success;
    private String message;
    private String billno;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }
}
