package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.Map;
import java.util.Set;

/**
 * 配置项公共领域服务类
 *
 */
public interface IConfItemCommonService {
    /**
     * 获取配置项实体和对应配置项引用的id列表
     *
     * @param confItemEntityNumberSet 配置项实体集合
     * @param errEntityNumberMap 报错的实体和异常信息map
     */
    Map<String, Set<Long>> getAllConfItemIdList(Set<String> confItemEntityNumberSet, Map<String, Exception> errEntityNumberMap);
}
