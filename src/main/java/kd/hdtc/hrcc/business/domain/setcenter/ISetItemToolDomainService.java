package kd.hdtc.hrcc.business.domain.setcenter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 *
 * @description : 集合平台工具域服务
 */
public interface ISetItemToolDomainService {

    /**
     * service 校验操作
     *
     * @param setItemToolDynArr
     * @return key:组编码 value:错误信息
     */
    Map<String, String> executeOpValidate(DynamicObject[] setItemToolDynArr);

    /**
     * 保存组数据
     *
     * @param setItemToolDynArr
     */
    void saveGroupData(DynamicObject[] setItemToolDynArr);
}
