/*
 * Application service of file-import tasks: starts the schedule job that runs a task.
 */
package kd.hdtc.hrcc.business.application.fileimport;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc: 文件导入任务操作应用服务
 */
public interface IFileImportFileOpApplicationService {

    /**
     * @desc: 为文件导入任务创建并启动执行作业；导入任务与删除任务由各自的作业类执行
     * @param fileImportTaskDyn 已保存的文件导入任务（需有id与tasktype）
     * @return 调度任务id
     */
    String generateFileImportJob(DynamicObject fileImportTaskDyn);
}
