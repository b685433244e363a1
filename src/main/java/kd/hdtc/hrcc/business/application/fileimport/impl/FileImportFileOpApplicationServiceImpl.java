/*
 * Starts the schedule job of a file-import task. The job runs the task class that fits the task's
 * type (FileImportTaskDeleteServiceImpl for DELETE tasks, FileImportTaskExecuteServiceImpl for all
 * others) with the hrcc task id as job parameter "biz_task_id", and the id of the schedule task is
 * returned for the caller to keep on the task. Needs no form or view, so it can run on a
 * background thread.
 */
package kd.hdtc.hrcc.business.application.fileimport.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.task.execute.FileImportTaskDeleteServiceImpl;
import kd.hdtc.hrcc.business.task.execute.FileImportTaskExecuteServiceImpl;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * @desc: 文件导入任务操作应用服务
 */
public class FileImportFileOpApplicationServiceImpl implements IFileImportFileOpApplicationService {

    private static final Log LOG = LogFactory.getLog(FileImportFileOpApplicationServiceImpl.class);

    /**
     * Job parameter that carries the hrcc task id to the task class.
     */
    private static final String BIZ_TASK_ID = "biz_task_id";

    @Override
    public String generateFileImportJob(DynamicObject fileImportTaskDyn) {
        if (fileImportTaskDyn == null) {
            throw new HDTCBizException("generateFileImportJob,fileImportTaskDyn,is,null.");
        }
        long bizTaskId = fileImportTaskDyn.getLong("id");
        String taskClassName = getTaskClassName(fileImportTaskDyn.getString("tasktype"));
        Map<String, Object> params = new HashMap<>(4);
        params.put(BIZ_TASK_ID, bizTaskId);
        LOG.info("generateFileImportJob,bizTaskId={},taskClassName={}", bizTaskId, taskClassName);
        String scheduleTaskId = ScheduleServiceHelper.dispatch(taskClassName, params);
        LOG.info("generateFileImportJob,bizTaskId={},scheduleTaskId={}", bizTaskId, scheduleTaskId);
        return scheduleTaskId;
    }

    /**
     * DELETE tasks only un-bind files and run in their own task class; a task of any other type,
     * or one whose type was never set (tasks created on the task form), imports.
     */
    private String getTaskClassName(String taskType) {
        if (StringUtils.equals(FileImportTaskTypeEnum.DELETE.getType(), taskType)) {
            return FileImportTaskDeleteServiceImpl.class.getName();
        }
        return FileImportTaskExecuteServiceImpl.class.getName();
    }
}
