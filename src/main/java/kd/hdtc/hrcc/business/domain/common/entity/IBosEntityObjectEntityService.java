package kd.hdtc.hrcc.business.domain.common.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * <br>
 * 业务对象(bos_entityobject) 基础服务层接口
 */
public interface IBosEntityObjectEntityService extends IBaseEntityService {

    /**
     * 根据编码列表查询业务对象
     *
     * @param numberList 业务对象编码列表
     * @return key：编码，value：业务对象
     */
    Map<String, DynamicObject> queryOneByNumberList(List<String> numberList);

    /**
     * 根据编码查询业务对象
     *
     * @param number 业务对象编码
     * @return 业务对象，不存在时返回null
     */
    DynamicObject queryOneByNumber(String number);

}
