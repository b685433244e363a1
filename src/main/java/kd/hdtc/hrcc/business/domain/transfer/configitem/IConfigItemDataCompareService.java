package kd.hdtc.hrcc.business.domain.transfer.configitem;

import java.util.List;
import java.util.Map;

/**
 * 比对领域接口
 *
 */
public interface IConfigItemDataCompareService {

    /**
     * 获取目标实体的数据
     *
     * @param vernum 版本号
     * @param param 参数
     * @param sourceDataList 源数据集合
     * @return 目标实体集合
     */
    List<List<Map<String, Object>>> getTargetEntityData(Long vernum, String param, List<List<Map<String, Object>>> sourceDataList);

    /**
     * 解析JSON字符串到Map-(由于不同查询分支格式不同，提供此方法处理)
     *
     * @param vernum 版本号
     * @param confEntry 配置项
     * @param jsonData 数据
     * @return 结果
     */
    Map<String, Object> parseDataPacket(Long vernum, String confEntry, String jsonData);

    /**
     * 处理数据比对
     *
     * @param dataMap 初始数据
     * @return 比对结果
     */
    Map<String, Object> dataCompare(Map<String, Object> dataMap);


}
