/*
 * Contract for reading "hrcc_setitem" records by one id or many ids, and for writing a JSON filter
 * text onto records chosen by id.
 */
package kd.hdtc.hrcc.business.domain.setcenter.entity;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface ISetItemEntityService extends IBaseEntityService {
    DynamicObject queryById(Long id);

    DynamicObject[] queryByIds(Collection<Long> idList);

    boolean updateFilterParam(Map<Long, String> filterJsonMap);
}
