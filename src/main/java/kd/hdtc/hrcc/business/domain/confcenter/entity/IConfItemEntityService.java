/*
 * Declares read operations on configuration-centre item records: single lookups by id or by
 * filter, batch lookups by ids, business entity ids or entity numbers, and a lookup keyed by name.
 */
package kd.hdtc.hrcc.business.domain.confcenter.entity;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @Description: 个性化设置中心数据实体操作接口
 */
public interface IConfItemEntityService extends IBaseEntityService {

    DynamicObject queryOne(Object id);

    DynamicObject[] queryByIds(Collection<Long> idList);

    DynamicObject queryOne(QFilter[] qFilters);

    DynamicObject[] query(QFilter[] qFilters);

    DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList);

    DynamicObject[] queryByEntityNumbers(Collection<String> entityNumberList);

    /**
     * Returns the matching records keyed by their name.
     */
    Map<String, DynamicObject> queryByNames(Collection<String> names);
}
