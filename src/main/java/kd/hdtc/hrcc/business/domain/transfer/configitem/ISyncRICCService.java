/*
 * Declares remote sync of config trees and config items. Unlike IConfItemSyncService, the caller
 * supplies the target cloudId, appId, className and invokeByHrService on every call. Both methods
 * take a list of parameter maps and return the remote result as a JSONObject.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface ISyncRICCService {
    /**
     * 同步树
     *
     * @param syncParamList     同步参数
     * @param cloudId           cloudId
     * @param appId             appId
     * @param className         className
     * @param invokeByHrService invokeByHrService
     * @return 返回结果
     */
    JSONObject syncConfTree(List<Map<String, Object>> syncParamList, String cloudId, String appId,
                            String className, String invokeByHrService);

    /**
     * 同步配置项
     *
     * @param syncParamList     同步的参数
     * @param cloudId           cloudId
     * @param appId             appId
     * @param className         className
     * @param invokeByHrService invokeByHrService
     * @return 返回同步结果
     */
    JSONObject syncConfItem(List<Map<String, Object>> syncParamList, String cloudId, String appId,
                            String className, String invokeByHrService);
}
