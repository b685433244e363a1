/*
 * Queries enabled config item records of hrcc_configitems by the business entity they belong to,
 * for either a collection of entity ids or a single id. Both queries select the same field list,
 * including the tree entry source, target and relation columns, and run through the inherited
 * query helpers.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.entity.IConfigItemEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * <br>
 * 配置项 基础服务层实现
 */
public class ConfigItemEntityServiceImpl extends AbstractBaseEntityService implements IConfigItemEntityService {

    /**
     * Shared by both lookups, so batch and single queries return records carrying exactly the same
     * fields.
     */
    private static final String SELECT_FIELDS = "id,number,name,enable,status,group,issyspreset,supportaddtopacket,importtype,plugin,custparampage,"
            + "iscontrolentity,ishismod,supportattach,bizentity,keyfields,comparekey,orderfield,confignumber,needallhis,microservice,treeentryentity.pid,"
            + "treeentryentity.sourceentity,treeentryentity.logicalrel,treeentryentity.targetentity,treeentryentity.sourcerelfield,treeentryentity.targetrelfield";

    public ConfigItemEntityServiceImpl() {
        super("hrcc_configitems");
    }

    @Override
    public DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList) {
        // An empty id collection returns an empty array without querying.
        if (CollectionUtils.isEmpty(bizEntityIdList)) {
            return new DynamicObject[0];
        }
        QFilter paramFilter = new QFilter("bizentity", "in", bizEntityIdList);
        // Combined with the entity filter, this restricts results to records whose enable value is
        // "1".
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return query(SELECT_FIELDS, new QFilter[]{paramFilter, enableFilter});
    }

    @Override
    public DynamicObject queryByBizEntityId(Object bizEntityId) {
        // A null id returns null without querying; otherwise queryOne fetches the single enabled
        // record bound to that entity id.
        if (bizEntityId == null) {
            return null;
        }
        QFilter qFilter = new QFilter("bizentity", "=", bizEntityId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return queryOne(SELECT_FIELDS, new QFilter[]{qFilter, enableFilter});
    }
}
