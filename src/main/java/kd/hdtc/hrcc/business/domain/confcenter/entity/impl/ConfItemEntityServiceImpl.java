/*
 * Implements the configuration item lookups against the hrcc_confitem entity, whose name is passed
 * to the base service constructor. Most queries load the fixed SELECT_FIELDS list through the
 * inherited query helpers. Each batch method returns an empty result before querying when its
 * input collection is empty, and queryByNames turns its result into a name-keyed map.
 */
package kd.hdtc.hrcc.business.domain.confcenter.entity.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.confcenter.entity.IConfItemEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * @Description: 个性化设置中心数据实体操作服务类
 */
public class ConfItemEntityServiceImpl extends AbstractBaseEntityService implements IConfItemEntityService {

    /**
     * Columns passed to the inherited query helpers; queryByBizEntityIds is the only method here
     * that does not use this list.
     */
    private static final String SELECT_FIELDS = "id,number,name,group,bizentity,configtype,istransfer,confitemgroup,"
            + "iscontrolentity,ishismod,keyfields,needallhis,knowledgeurl,confdescription,configitemid,status,issyspreset,enable";

    public ConfItemEntityServiceImpl() {
        super("hrcc_confitem");
    }

    @Override
    public DynamicObject queryOne(Object id) {
        return super.queryOne(SELECT_FIELDS, id);
    }

    @Override
    public DynamicObject[] queryByIds(Collection<Long> idList) {
        // An empty collection returns an empty array, and no query is built or run.
        if(CollectionUtils.isEmpty(idList)){
            return new DynamicObject[0];
        }
        QFilter idFilter = new QFilter("id", QCP.in, idList);
        return query(SELECT_FIELDS, new QFilter[]{idFilter});
    }

    @Override
    public DynamicObject queryOne(QFilter[] qFilters) {
        return super.queryOne(SELECT_FIELDS, qFilters);
    }

    @Override
    public DynamicObject[] query(QFilter[] qFilters) {
        return super.query(SELECT_FIELDS, qFilters);
    }


    @Override
    public DynamicObject[] queryByBizEntityIds(Collection<String> bizEntityIdList) {
        if(CollectionUtils.isEmpty(bizEntityIdList)){
            return new DynamicObject[0];
        }
        QFilter paramFilter = new QFilter("bizentity", QCP.in, bizEntityIdList);
        // Unlike the other lookups, this one goes through loadDynamicObjectArray with the Q_ENABLE
        // filter added to the bizentity IN filter, instead of querying with the SELECT_FIELDS
        // list.
        return loadDynamicObjectArray(new QFilter[]{QFilterConstants.Q_ENABLE, paramFilter});
    }

    @Override
    public DynamicObject[] queryByEntityNumbers(Collection<String> entityNumberList) {
        if(CollectionUtils.isEmpty(entityNumberList)){
            return new DynamicObject[0];
        }
        // Matches on the related business entity's number, so callers pass entity numbers rather
        // than ids.
        QFilter paramFilter = new QFilter("bizentity.number", QCP.in, entityNumberList);
        return query(SELECT_FIELDS, new QFilter[]{paramFilter});
    }

    @Override
    public Map<String, DynamicObject> queryByNames(Collection<String> names) {
        if(CollectionUtils.isEmpty(names)){
            return new HashMap<>();
        }
        QFilter paramFilter = new QFilter("name", QCP.in, names);
        DynamicObject[] dynamicObjects = query(SELECT_FIELDS, new QFilter[]{paramFilter});
        // For duplicate names the first record returned wins; for example, if two records are both
        // named A, A maps to whichever came first in the query result.
        Map<String, DynamicObject> nameMap = Stream.of(dynamicObjects)
                .collect(Collectors.toMap(dd -> dd.getString("name"), Function.identity(), (x1, x2) -> x1));
        return nameMap;
    }
}
