package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.Set;

/**
 * 配置项相关领域服务
 *
 */
public interface ISysConfItemDomainService {

    /**
     * 根据entityNumber获取具体的值
     * @param id 上级单据的值
     * @param formId 上级单据的id
     * @return 配置项对应的值
     */
    Set<Object> getConfigItemSelectedIds(Object id, String formId);

}
