/*
 * Stand-in for the HR platform's micro-service result: success flag, message and the returned
 * payload. A plain bean, readable and writable by fastjson.
 */
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Object returnData;

    public HRMServiceResult() {
    }

    public HRMServiceResult(boolean success, String message, Object returnData) {
        this.success = success;
        this.message = message;
        this.returnData = returnData;
    }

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

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
