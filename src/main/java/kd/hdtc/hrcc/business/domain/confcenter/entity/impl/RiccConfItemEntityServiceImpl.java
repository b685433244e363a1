/*
 * Reads ricc configuration item records from hrcc_riccconfitem through the inherited base service,
 * using the same column list as the hrcc_confitem service.
 */
package kd.hdtc.hrcc.business.domain.confcenter.entity.impl;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.confcenter.entity.IRiccConfItemEntityService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdbs.common.constants.QFilterConstants;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * @Description: ricc配置项数据实体操作服务类
 */
public class RiccConfItemEntityServiceImpl extends AbstractBaseEntityService
    implements IRiccConfItemEntityService {

    private static final String SELECT_FIELDS =
        "id,number,name,group,bizentity,configtype,istransfer,confitemgroup,"
            + "iscontrolentity,ishismod,keyfields,needallhis,knowledgeurl,confdescription,configitemid,status,issyspreset,enable";

    public RiccConfItemEntityServiceImpl() {
        super("hrcc_riccconfitem");
    }

    @Override
    public DynamicObject queryOne(Object id) {
        return super.queryOne(SELECT_FIELDS, id);
    }

    @Override
    public DynamicObject[] queryByIds(Collection<Long> idList) {
        // An empty id collection returns an empty array without a query.
        if (CollectionUtils.isEmpty(idList)) {
            return new DynamicObject[0];
        }
        QFilter idFilter = new QFilter("id", QCP.in, idList);
        // Unlike queryOne, the batch lookup also applies Q_ENABLE, so it can return fewer records
        // than asking for each id with queryOne.
        return query(SELECT_FIELDS, new QFilter[]{QFilterConstants.Q_ENABLE, idFilter});
    }
}
