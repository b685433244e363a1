package kd.hdtc.hrcc.business.domain.setcenter.entity;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 *
 * @description : 集合组实体服务
 */
public interface ISetItemGroupEntityService extends IBaseEntityService {

    /**
     * 根据编码[number]集合加载DynamicObject数组
     *
     * @param numberSet
     * @return
     */
    DynamicObject[] loadByNumberSet(Set<String> numberSet);
}
