/*
 * Reads enabled rows of hrcc_microentityfieldm for a set of business entity numbers. It groups
 * them into a nested map from entity number, to field number, to related base entity number. It
 * runs a single query and builds the map in memory.
 */
package kd.hdtc.hrcc.business.domain.transfer.entity.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.entity.IMicroEntityRelEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * 微服务实体字段关联实体(hrcc_microentityfieldm)基础服务层实现。
 */
public class MicroEntityRelEntityServiceImpl extends AbstractBaseEntityService implements IMicroEntityRelEntityService {

    public MicroEntityRelEntityServiceImpl() {
        super("hrcc_microentityfieldm");
    }

    /**
     * 根据业务实体编码，查关联基础实体
     *
     * @param entityNumSet 业务实体编码
     * @return {entityNumber:{fieldNumber：relBaseEntityNumber}}
     */
    @Override
    public Map<String, Map<String, String>> queryFieldRelBaseEntityMapByEntityNumSet(Set<String> entityNumSet) {
        // This same map is returned for empty input, for no matching rows, and for the filled
        // result, so callers never receive null.
        Map<String, Map<String, String>> retMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(entityNumSet)) {
            return retMap;
        }
        QFilter filter = new QFilter("enable", "=", "1");
        // Both conditions apply together: a row must be enabled and its number must be one of the
        // requested entity numbers.
        filter.and(new QFilter("number", "in", entityNumSet));
        List<DynamicObject> dynList = queryOriginalList("number,fieldnumber,relbaseentitynum", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(dynList)) {
            return retMap;
        }
        // Groups rows by entity number, and a repeated field number within one entity lets the
        // later row overwrite the earlier. For example, rows (A,f1,B1), (A,f2,B2) and (C,f1,B3)
        // give {A:{f1:B1,f2:B2}, C:{f1:B3}}.
        for (DynamicObject dyn : dynList) {
            String entityNumber = dyn.getString("number");
            // putIfAbsent keeps the inner map created for an entity's first row, so later rows of
            // that entity add to it instead of replacing it.
            retMap.putIfAbsent(entityNumber, new HashMap<>(16));
            retMap.get(entityNumber).put(dyn.getString("fieldnumber"), dyn.getString("relbaseentitynum"));
        }
        return retMap;
    }

}
