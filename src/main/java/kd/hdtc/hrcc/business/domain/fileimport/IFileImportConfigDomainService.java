/*
 * Domain service of file-import configurations: reads a configuration into a FileImportConfigBo
 * and checks batches of files, uploaded or staged for migration, against it.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * @desc: 导入配置处理领域服务
 */
public interface IFileImportConfigDomainService {

    /**
     * @desc: 通过配置id获取配置BO
     * @param configId 配置id
     * @return 配置BO，配置或其主实体不存在时为null
     */
    FileImportConfigBo getConfigBoById(Long configId);

    /**
     * @desc: 批量获取配置BO，无法构建的配置不返回
     * @param configIdSet 配置id
     * @return List<FileImportConfigBo>
     */
    List<FileImportConfigBo> getConfigInfoBoByIdSet(Set<Long> configIdSet);

    /**
     * @desc: 按配置校验文件，结果写入并返回传入的预览结果
     * @param previewResultBo 预览结果（文件列表与配置）
     * @return 预览结果，缺少配置或文件时为null
     */
    FileImportPreviewResultBo validateFileNameByConfig(FileImportPreviewResultBo previewResultBo);

    /**
     * @desc: 校验迁移数据的文件
     * @param entityMigrationGroupMap 迁移数据：目标实体 -> 数据
     * @param subConfVsMigrationDynMap 子场景配置id -> 迁移数据
     * @param configBoList 配置
     * @param validFailMap 校验失败信息：迁移数据id -> 结果
     * @return Map<主实体编码, 预览结果>
     */
    Map<String, FileImportPreviewResultBo> validFileImportPreviewResult(Map<String, List<DynamicObject>> entityMigrationGroupMap,
                                                                      Map<Long, DynamicObject> subConfVsMigrationDynMap,
                                                                      List<FileImportConfigBo> configBoList,
                                                                      Map<Long, FileImportMigrationValidResultBean> validFailMap);
}
