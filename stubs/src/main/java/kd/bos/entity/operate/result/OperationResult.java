/*
 * Stand-in for the platform's result of an operation (save, delete): whether it passed, the
 * messages per record, the keys it stored, and key -> number of the records it handled.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private int billCount;
    private String message;

    public boolean isSuccess() {
        return getAllErrorOrValidateInfo().isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Every error of every validation (empty when the operation passed). */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    /** Key -> number of the records handled (keys as the records hold them). */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
