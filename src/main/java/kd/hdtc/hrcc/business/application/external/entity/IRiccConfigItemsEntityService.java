package kd.hdtc.hrcc.business.application.external.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * <br>
 * 传输平台配置项 基础服务层接口
 */
public interface IRiccConfigItemsEntityService extends IBaseEntityService {

    /**
     * 根据业务实体页面id，查传输平台配置项
     *
     * @param bizEntityIds 业务实体页面id列表
     * @return 符合条件的配置项（含page、ispreset）
     */
    DynamicObject[] queryByBizEntityIds(List<String> bizEntityIds);

}
