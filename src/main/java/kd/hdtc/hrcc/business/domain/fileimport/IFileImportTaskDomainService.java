package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;

/**
 * @desc: 文件任务导入
 */
public interface IFileImportTaskDomainService {

    /**
     * 根据主任务Id获取子任务dyn数组
     */
    DynamicObject[] getSubTasksByTaskId(long taskId);
    /**
     * 查询所有有效的任务（父任务与子任务的历史消息）
     */
    FileImportTaskData getAllValidTaskInfoList(QFilter filter, int page, int pageSize);
    /**
     * 根据taskId查询父任务信息
     */
    FileImportTaskBean getValidTaskInfoById(long id);

    /**
     * @desc: 执行文件导入子任务
     * @param executeObj
     * @return List<FileImportSubTaskResultBean>
     */
    List<FileImportSubTaskResultBean> executeFileImportTask(FileImportSubTaskExecuteBean executeObj);

    /**
     * @desc: 执行文件删除子任务
     * @param executeObj
     * @return List<FileImportSubTaskResultBean>
     */
    List<FileImportSubTaskResultBean> executeFileDeleteTask(FileImportSubTaskExecuteBean executeObj);

    /**
     * 继续执行任务
     */
    void continueTask(long taskId);

    /**
     * 获取任务完成进度
     */
    int getTaskCompletionProgress(DynamicObject taskObj);

    /**
     * 执行任务
     */
    void genExecuteTask(DynamicObject taskObj);

    /**
     * @desc: 文件导入任务执行
     * @param  configId
     * @param taskId
     * @param  attachmentInfoList
     * @param  excelTempBeanList
     * @return void
     */
    void fileImportTaskProcessing(Long configId,Long taskId, List<FileImportAttachmentInfo> attachmentInfoList, List<FileImportExcelTempBean> excelTempBeanList);


    /**
     * @desc: 迁移源文件
     * @param sourceFiles
     * @return void
     */
    void migrationAllSourceFile(List<Object> sourceFiles);

    /**
     * @desc: 回滚迁移文件（移除附件关联关系）
     * @param selectIdList
     * @return void
     */
    void rollbackMigrationSourceFile(List<Object> selectIdList);
}
