/*
 * Domain service of file migration: checks staged migration rows and builds the import and delete
 * tasks that carry them.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * @desc: 导入迁移领域服务
 */
public interface IFileImportMigrationDomainService {

    /**
     * @desc: 校验迁移数据：上传者、实体映射与场景配置、业务数据唯一键；解析出的信息写回迁移数据
     * @param migrationDynList 迁移数据
     * @param validFailMap 校验结果：迁移数据id -> 结果
     */
    void validMigrationDynList(List<DynamicObject> migrationDynList, Map<Long, FileImportMigrationValidResultBean> validFailMap);

    /**
     * @desc: 构建导入任务（每个校验成功的文件一个子任务）
     * @param configBo 配置
     * @param entityFileDynList 同一实体的迁移数据
     * @param previewResultBo 校验结果
     * @return 任务（未保存）
     */
    DynamicObject buildTaskDyn(FileImportConfigBo configBo, List<DynamicObject> entityFileDynList, FileImportPreviewResultBo previewResultBo);

    /**
     * @desc: 构建移除附件关联关系的删除任务（复制原任务的子任务）
     * @param configBo 配置
     * @param entityFileDynList 迁移数据
     * @param nowDateTime 当前时间
     * @param oldTaskDyn 原导入任务
     * @return 任务（未保存）
     */
    DynamicObject buildDelTaskDyn(FileImportConfigBo configBo, List<DynamicObject> entityFileDynList, Date nowDateTime, DynamicObject oldTaskDyn);
}
