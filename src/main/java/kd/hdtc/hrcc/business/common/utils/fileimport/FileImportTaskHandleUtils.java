/*
 * Starts the schedule job of a file-import task known only by its id: the task's id and type are
 * read and the job is created as IFileImportFileOpApplicationService does for a loaded task.
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/**
 * 文件导入任务处理工具类
 */
public class FileImportTaskHandleUtils {

    private FileImportTaskHandleUtils() {
    }

    /**
     * Creates and starts the job of the task and returns the schedule task id. A task id that
     * matches no task is refused with a business exception.
     */
    public static String generateFileImportJob(long taskId) {
        IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);
        DynamicObject taskDyn = fileImportTaskEntityService.queryOne("id,tasktype", new QFilter[]{new QFilter("id", "=", taskId)});
        if (taskDyn == null) {
            throw new HDTCBizException("generateFileImportJob,task,not,exist.taskId=" + taskId);
        }
        return ServiceFactory.getService(IFileImportFileOpApplicationService.class).generateFileImportJob(taskDyn);
    }
}
