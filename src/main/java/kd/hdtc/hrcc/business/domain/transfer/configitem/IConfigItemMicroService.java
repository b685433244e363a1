package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.Map;
import java.util.Set;

import kd.hdtc.hrcc.business.common.model.confitem.entitydata.MainEntityBo;

/**
 * 配置项微服务处理接口-接口名称去项目缩写
 *
 */
public interface IConfigItemMicroService {

    /**
     * 查询实体KeyField
     *
     * @param entityNumberList 实体编号列表
     * @return 结果
     */
    Map<String, String> getEntityKeyFields(Set<String> entityNumberList);

    /**
     * 校验并转换自定义F7字段
     *
     * @param mainEntityBo 主实体
     * @param relEntityNumbers 关联实体
     * @return 返回非法数据--id和标识
     */
    StringBuilder validConversionCustomF7Data(MainEntityBo mainEntityBo,
                                              Set<Object> relEntityNumbers) throws Exception;
}
