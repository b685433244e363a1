/*
 * Binds the base entity service to "hrcc_setitem" and reads records with one fixed field list,
 * whether loading by one id or by a collection of ids. updateFilterParam builds on queryByIds: it
 * loads the records named by the map keys, writes each record's "filterconfig" from the map, and
 * saves them together.
 */
package kd.hdtc.hrcc.business.domain.setcenter.entity.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.setcenter.entity.ISetItemEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * @description : 集合实体服务
 * @program : hrcc
 */
public class SetItemEntityServiceImpl extends AbstractBaseEntityService implements
        ISetItemEntityService {

    private static final Log LOG = LogFactory.getLog(SetItemEntityServiceImpl.class);

    /**
     * Comma-separated field list passed to every query, so a field read later from these records
     * must be listed here, including "filterconfig", which updateFilterParam writes.
     */
    private static final String SELECT_FIELDS =
            "id,number,name,group,enable,status"
                    + ",issyspreset,bizentity,configtype"
                    + ",bizobj,logicentity,iscommon,istransfer,confdescription,confitemgroup,iscontrolentity"
                    + ",ishismod,supportattach,keyfields,needallhis"
                    + ",configitemid,setlevel,country,filterconfig";

    public SetItemEntityServiceImpl() {
        super("hrcc_setitem");
    }

    @Override
    public DynamicObject queryById(Long id) {
        return queryOne(SELECT_FIELDS, id);
    }

    /**
     * query by ids
     *
     * @param idList
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] queryByIds(Collection<Long> idList) {
        // An empty or null id collection returns an empty array at once, so no query is run with
        // an empty "in" list.
        if (CollectionUtils.isEmpty(idList)) {
            return new DynamicObject[]{};
        }
        //查询服务
        QFilter idFilter = new QFilter("id", "in", idList);
        return query(SELECT_FIELDS, new QFilter[]{idFilter});
    }

    @Override
    public boolean updateFilterParam(Map<Long, String> filterJsonMap) {
        // An empty map returns false and nothing is saved.
        if (CollectionUtils.isEmpty(filterJsonMap)) {
            return false;
        }
        // Map keys with no matching record are skipped. For example, keys {5, 9} where only 5
        // exists update and save record 5 alone.
        DynamicObject[] targets = queryByIds(filterJsonMap.keySet());
        if (ArrayUtils.isNotEmpty(targets)) {
            // Each loaded record takes the map value stored under its own id, so every value lands
            // on the record it was keyed to.
            Arrays.stream(targets).forEach(
                    target -> target.set("filterconfig", filterJsonMap.get(target.getLong("id")))
            );
            save(targets);
            return true;
        }
        // False means no record matched any key, so nothing was written.
        return false;
    }
}
