/*
 * Stand-in for the HR base library's call of a configured micro-service. The call is handed to
 * standin.Remote, which logs it and answers from the arguments.
 */
package kd.hdtc.hrdbs.business.servicehelper;

import standin.Remote;

public final class MSServiceHelper {

    private MSServiceHelper() {
    }

    /** Returns a kd.hr.hbp.common.mservice.HRMServiceResult. */
    public static Object invokeCommonService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return Remote.invokeCommonService(cloudId, appId, serviceName, methodName, args);
    }
}
