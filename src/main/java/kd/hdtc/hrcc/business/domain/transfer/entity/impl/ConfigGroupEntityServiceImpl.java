/*
 * Entity service of the config group tree hrcc_configtree; callers use the inherited queries.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigGroupEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * <br>
 * 配置项分组树(hrcc_configtree) 基础服务层实现
 */
public class ConfigGroupEntityServiceImpl extends AbstractBaseEntityService implements IConfigGroupEntityService {

    public ConfigGroupEntityServiceImpl() {
        super("hrcc_configtree");
    }
}
