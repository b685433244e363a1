package kd.hdtc.hrcc.business.domain.fileimport.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * @desc: hrcc_fileimportconfig 基础信息表Service
 */
public interface IFileImportConfigEntityService extends IBaseEntityService {

    /**
     * @desc: 通过主键Id查询配置
     * @param configId
     * @return DynamicObject
     */
    DynamicObject queryConfigById(Long configId);

    /**
     * @desc: 批量查询查询配置列表
     * @param queryConfigIdList
     * @return List<DynamicObject>
     */
    List<DynamicObject> queryConfigListByIds(List<Long> queryConfigIdList);

    /**
     * @desc: 通过缓存查询配置
     * @param importSource
     * @param selectFields
     * @return Map<导入来源_主实体编码, List<DynamicObject>>
     */
    Map<String, List<DynamicObject>> queryConfigListFromCache(String importSource, String selectFields);

}
