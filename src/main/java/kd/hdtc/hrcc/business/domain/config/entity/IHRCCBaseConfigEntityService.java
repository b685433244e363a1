package kd.hdtc.hrcc.business.domain.config.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * <br>
 * HR配置中心基础配置(hrcc_baseconfig) 基础服务层接口
 */
public interface IHRCCBaseConfigEntityService extends IBaseEntityService {

    /**
     * 根据编码查询配置值
     *
     * @param number 配置编码
     * @return 配置值，不存在时返回空字符串
     */
    String queryBaseConfigValueByNumber(String number);

    /**
     * 根据编码列表查询配置值
     *
     * @param numberList 配置编码列表
     * @return key：配置编码，value：配置值
     */
    Map<String, String> queryBaseConfigValueByNumberList(List<String> numberList);

    /**
     * 关联数据实体黑名单
     *
     * @return 实体编码集合
     */
    Set<String> getRelBaseEntityBlackList();

    /**
     * 实体关联F7字段白名单
     *
     * @return key：实体编码，value：F7字段集合
     */
    Map<String, Set<String>> getEntityRelF7White();

    /**
     * 实体关联人员F7字段白名单
     *
     * @return 字段集合
     */
    Set<String> getEntityRelF7PersonFieldWhite();

    /**
     * 文件导入批量数量
     *
     * @return 批量数
     */
    Integer getFileImportBatchSize();

    /**
     * 文件导入文件名分隔符
     *
     * @return 分隔符
     */
    String getFileImportFileComma();

    /**
     * 异构数据批量数量
     *
     * @return 批量数
     */
    Integer getFileImportHetBatchSize();

}
