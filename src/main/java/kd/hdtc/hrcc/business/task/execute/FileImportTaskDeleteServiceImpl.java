/*
 * Runs a DELETE file-import task, identified by "biz_task_id" in the job parameters: the bindings
 * its sub-tasks name (the files an earlier import attached to business records) are removed. Like
 * the import task it takes the sub-tasks not yet run, loads the configuration of the first one,
 * and works entity by entity: it builds each sub-task's file information as a delete, runs the
 * pages through the field-type deal services' un-binding, and writes the results back, which
 * also sets the migration cache rows of successful sub-tasks back to "rolled back". Any failure
 * is saved on the task with the trace id and rethrown as a 501 error.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * @description 执行文件移除（删除）任务
 */
public class FileImportTaskDeleteServiceImpl extends FileImportTaskAbstractTask {

    private static final Log LOG = LogFactory.getLog(FileImportTaskDeleteServiceImpl.class);

    private IFileImportConfigDomainService fileImportConfigDomainService;

    public FileImportTaskDeleteServiceImpl() {
        this.fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        Long taskId = ConvertUtils.toLong(map.get("biz_task_id"));
        LOG.info("FileImportTaskDeleteServiceImpl execute start taskId:{}", taskId);
        DynamicObject[] subTaskArr = fileImportTaskDomainService.getSubTasksByTaskId(taskId);
        String traceId = RequestContext.get().getTraceId();
        // Kept outside the try so a failure can still write the result onto the cache rows of the
        // entity group that was running.
        Map<Long, DynamicObject> migrationDataDynMap = null;
        try {
            List<DynamicObject> canExecuteSubDynList = this.getCanExecute(subTaskArr, FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
            if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
                LOG.info("FileImportTaskDeleteServiceImpl,no,sub,task,to,execute,taskId={}", taskId);
                return;
            }
            Long confId = canExecuteSubDynList.get(0).getLong("scene.config.id");
            FileImportConfigBo fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(confId);
            if (fileImportConfigBo == null) {
                LOG.info("FileImportTaskDeleteServiceImpl.execute,fileImportConfigBo,is,null,confId={}", confId);
                return;
            }
            Map<String, List<DynamicObject>> entityDynListMap = canExecuteSubDynList.stream()
                    .collect(Collectors.groupingBy(dyn -> dyn.getString("entitynumber")));
            for (List<DynamicObject> entityCanExecuteSubDynList : entityDynListMap.values()) {
                migrationDataDynMap = this.getMigrationDataDynMap(entityCanExecuteSubDynList, fileImportConfigBo);
                List<FileImportFileFieldInfoBo> fileFieldInfoBoList = buildDeleteFileFieldInfoBo(entityCanExecuteSubDynList, fileImportConfigBo);
                List<Future<List<FileImportSubTaskResultBean>>> futureList = batchExecuteTask(entityCanExecuteSubDynList,
                        fileImportConfigBo, fileFieldInfoBoList, FileImportTaskTypeEnum.DELETE.getType());
                afterHandleTask(taskId, futureList, migrationDataDynMap, FileImportTaskTypeEnum.DELETE.getType());
            }
        } catch (Throwable exception) {
            String errMsg = "traceId:" + traceId + "," + ThrowableUtils.toString(exception);
            saveTaskErrInfo(taskId, migrationDataDynMap, errMsg);
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), errMsg), new Object[0]);
        }
        LOG.info("FileImportTaskDeleteServiceImpl,end,taskId={},cost={}ms", taskId, System.currentTimeMillis() - startTime);
    }

    /**
     * One file information per sub-task, built as a delete from the sub-task's own file id and
     * uid, whatever the import source: the files to remove are the ones the sub-task bound.
     */
    private List<FileImportFileFieldInfoBo> buildDeleteFileFieldInfoBo(List<DynamicObject> canExecuteSubDynList,
                                                                       FileImportConfigBo fileImportConfigBo) {
        List<FileImportFileFieldInfoBo> fileFieldInfoBoList = new ArrayList<>(10);
        Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportConfigBo.getFileImportSubSceneList().stream()
                .collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
        for (DynamicObject subTaskDyn : canExecuteSubDynList) {
            fileFieldInfoBoList.add(FileImportCommonUtils.getFileFieldInfoBoBySubTask(subTaskDyn, fileImportConfigBo,
                    subSceneBoMap.get(subTaskDyn.getLong("scene.id")), FileImportTaskTypeEnum.DELETE.getType(),
                    subTaskDyn.get("task.id")));
        }
        return fileFieldInfoBoList;
    }

    /**
     * 执行移除子任务
     */
    @Override
    List<FileImportSubTaskResultBean> batchExecuteBizSubTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
        return fileImportTaskDomainService.executeFileDeleteTask(fileImportSubTaskExecuteBean);
    }
}
