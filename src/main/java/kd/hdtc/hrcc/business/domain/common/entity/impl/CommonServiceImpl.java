/*
 * A generic entity service bound to the entity number given to its constructor. It adds nothing
 * to the inherited queries, loads, saves and deletes; callers create it with new for entities that
 * have no service of their own. It has no no-argument constructor and is not looked up through
 * ServiceFactory.
 */
package kd.hdtc.hrcc.business.domain.common.entity.impl;

import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * <br>
 * 通用实体基础服务
 */
public class CommonServiceImpl extends AbstractBaseEntityService {

    public CommonServiceImpl(String entityNumber) {
        super(entityNumber);
    }
}
