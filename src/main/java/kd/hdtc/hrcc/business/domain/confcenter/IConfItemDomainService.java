package kd.hdtc.hrcc.business.domain.confcenter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 处理配置项相关逻辑
 */
public interface IConfItemDomainService {

    /**
     * 完成相关配置项的初始化
     *
     * @param dataEntities 业务对象实体
     */
    void synConfigItem(DynamicObject[] dataEntities);
}
