package kd.hdtc.hrcc.business.domain.transfer.entity;

import java.util.Map;
import java.util.Set;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 微服务实体字段关联实体(hrcc_microentityfieldm)基础服务层接口。
 */
public interface IMicroEntityRelEntityService extends IBaseEntityService {

    /**
     * 根据业务实体编码，查关联基础实体
     *
     * @param entityNumSet 业务实体编码
     * @return {entityNumber:{fieldNumber：relBaseEntityNumber}}
     */
    Map<String, Map<String, String>> queryFieldRelBaseEntityMapByEntityNumSet(Set<String> entityNumSet);

}
