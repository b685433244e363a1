/*
 * Binds the base entity service to the "hrcc_setitemgroup" entity and adds loading of groups by a
 * set of group numbers through a single "in" filter.
 */
package kd.hdtc.hrcc.business.domain.setcenter.entity.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemGroupEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * @description : 集合组实体服务
 * @program : hrcc
 */
public class SetItemGroupServiceImpl extends AbstractBaseEntityService implements ISetItemGroupEntityService {

    public SetItemGroupServiceImpl() {
        super("hrcc_setitemgroup");
    }

    /**
     * 根据编码[number]集合加载DynamicObject数组
     *
     * @param numberSet 编号集合
     * @return DynamicObject数组
     */
    @Override
    public DynamicObject[] loadByNumberSet(Set<String> numberSet) {
        // The set goes into the filter unchanged, so an empty or null set is not screened before
        // the load.
        QFilter qFilter = new QFilter("number", "in", numberSet);
        return loadDynamicObjectArray(new QFilter[]{qFilter});
    }
}
