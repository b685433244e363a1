/*
 * Declares lookups of ricc configuration item records, either one record by id or a batch by long
 * ids.
 */
package kd.hdtc.hrcc.business.domain.confcenter.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @Description: ricc配置项数据实体操作接口
 */
public interface IRiccConfItemEntityService extends IBaseEntityService {

    DynamicObject queryOne(Object id);

    DynamicObject[] queryByIds(Collection<Long> idList);
}
