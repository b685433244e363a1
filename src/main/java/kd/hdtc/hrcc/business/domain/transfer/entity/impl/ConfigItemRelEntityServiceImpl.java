/*
 * Entity service of hrcc_relentityconf, the relation-entity configuration of config items;
 * callers use the inherited queries, saves and deletes.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;

/**
 * <br>
 * 配置项关联实体配置(hrcc_relentityconf) 基础服务层实现
 */
public class ConfigItemRelEntityServiceImpl extends AbstractBaseEntityService implements IConfigItemRelEntityService {

    public ConfigItemRelEntityServiceImpl() {
        super("hrcc_relentityconf");
    }
}
