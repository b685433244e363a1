/*
 * Stand-in for the HR platform's call of another product's business service (the transfer
 * platform). The call is handed to standin.Remote, which logs it and answers from the arguments.
 */
package kd.hr.hbp.business.servicehelper;

import standin.Remote;

public final class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    /** Returns a fastjson JSONObject with "success" ("true"/"false") and "msg". */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Remote.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }
}
