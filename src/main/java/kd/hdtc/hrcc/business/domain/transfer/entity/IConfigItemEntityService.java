package kd.hdtc.hrcc.business.domain.transfer.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * <br>
 * 配置项 基础服务层接口
 */
public interface IConfigItemEntityService extends IBaseEntityService {

    /**
     * 根据业务实体id，查配置项
     *
     * @param bizEntityIdList 业务实体id列表
     * @return 符合条件的配置项
     */
    DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList);

    /**
     * 根据业务实体id，查配置项
     *
     * @param bizEntityId 业务实体id
     * @return 符合条件的配置项
     */
    DynamicObject queryByBizEntityId(Object bizEntityId);

}
