/*
 * Runs the import of a file-import task, identified by "biz_task_id" in the job parameters. It
 * selects the subtasks that have not yet run, loads the configuration of the first such subtask,
 * and groups the subtasks by entity number. For each group it builds file-field parameters,
 * executes the batch and post-processes the results. Every batch result then passes through the
 * post-execution plugins named on each subtask, processed in slices. Whatever the outcome, local
 * files are removed for file-import sources. Any failure is saved on the task with the trace id
 * and rethrown as a 501 error.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.service.IFileImportExecuteSubTaskEndSingleService;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ConvertUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

public class FileImportTaskExecuteServiceImpl extends FileImportTaskAbstractTask {
    private static Log LOG = LogFactory.getLog(FileImportTaskExecuteServiceImpl.class);

    private IFileImportConfigDomainService fileImportConfigDomainService;

    public FileImportTaskExecuteServiceImpl() {
        this.fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long startTime = System.currentTimeMillis();
        Long taskId = ConvertUtils.toLong(map.get("biz_task_id"));
        LOG.info("FileImportTaskExecuteServiceImpl execute start taskId:{}", taskId);
        DynamicObject[] subTaskArr = fileImportTaskDomainService.getSubTasksByTaskId(taskId);
        String traceId = RequestContext.get().getTraceId();
        // The map is declared outside the try so the catch block can pass it to saveTaskErrInfo.
        // It holds the map of the entity group being processed when the failure happened, or null
        // if none had started.
        Map<Long, DynamicObject> migrationDataDynMap = null;
        FileImportConfigBo fileImportConfigBo = null;
        try {
            List<DynamicObject> canExecuteSubDynList = this.getCanExecute(subTaskArr, FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // 无需要执行的子任务
            if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
                // When no subtask is still unexecuted, the task status is settled here and nothing
                // is imported.
                saveTaskComplete(taskId, subTaskArr);
                return;
            }
            // 获取配置，实体对应自目任务Dyn，自目任务数据来源数据信息
            Long confId = canExecuteSubDynList.stream().map(dyn -> dyn.getLong("scene.config.id"))
                    .findFirst().get();
            Map<String, List<DynamicObject>> entityDynListMap = canExecuteSubDynList.stream()
                    .collect(Collectors.groupingBy(dyn -> dyn.getString("entitynumber")));
            fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(confId);
            // On a missing config the method returns early. The finally block then skips file
            // deletion because the config is null, and the end-of-run log is not written.
            if (fileImportConfigBo == null) {
                LOG.info("FileImportTaskExecuteServiceImpl.execute,fileImportConfigBo,is,null,confId={}", confId);
                return;
            }
            // Each entity group runs in turn: its migration rows are loaded, then parameters are
            // built, executed and post-processed. A failure in one group stops all later groups.
            for (List<DynamicObject> entityCanExecuteSubDynList : entityDynListMap.values()) {
                //获取迁移文件需要的主表信息
                migrationDataDynMap = this.getMigrationDataDynMap(entityCanExecuteSubDynList, fileImportConfigBo);
                // 构批量执行自目任务file Info参数bo
                List<FileImportFileFieldInfoBo> fileFieldInfoBoList = buildFileImportFileFieldInfoBo(
                        entityCanExecuteSubDynList, fileImportConfigBo, migrationDataDynMap);
                // 批量执行自目任务
                List<Future<List<FileImportSubTaskResultBean>>> futureList = batchExecuteTask(entityCanExecuteSubDynList,
                        fileImportConfigBo, fileFieldInfoBoList, FileImportTaskTypeEnum.IMPORT.getType());
                // 执行完毕后处理
                afterHandleTask(taskId, futureList, migrationDataDynMap, FileImportTaskTypeEnum.IMPORT.getType());
            }
        } catch (Throwable exception) {
            // Throwable is caught so that errors are also recorded with the trace id before being
            // wrapped.
            String errMsg = "traceId:" + traceId + "," + ThrowableUtils.toString(exception);
            saveTaskErrInfo(taskId, migrationDataDynMap, errMsg);
            throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), errMsg), new Object[0]);
        } finally {
            // This runs on success, on an early return and on failure.
            deleteAllFileBySubTask(subTaskArr, fileImportConfigBo);
        }
        // Cost is logged only when the loop completes normally.
        LOG.info("FileImportTaskExecuteServiceImpl,end,taskId={},cost={}ms", taskId,
                System.currentTimeMillis() - startTime);
    }

    /**
     * 构建执行自目任务参数
     */
    private List<FileImportFileFieldInfoBo> buildFileImportFileFieldInfoBo(
            List<DynamicObject> canExecuteSubDynList, FileImportConfigBo fileImportConfigBo,
            Map<Long ,DynamicObject> migrationDataDynMap) {
        List<FileImportFileFieldInfoBo> fileFieldInfoBoList = new ArrayList<>(10);
        // When the list is empty, the result is an empty list.
        if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
            return fileFieldInfoBoList;
        }
        DynamicObject firstSubTaskDyn = canExecuteSubDynList.get(0);
        List<String> fileIdList = canExecuteSubDynList.stream()
                .map(dyn -> dyn.getString("fileid")).collect(Collectors.toList());
        // 如果是导入对象并且文件Id不为空，则构造文件信息
        if (CollectionUtils.isEmpty(fileIdList) || !StringUtils.equals(FileImportTaskTypeEnum.IMPORT.getType(),
                firstSubTaskDyn.getString("task.tasktype"))) {
            return fileFieldInfoBoList;
        }
        // Sub-scenes are keyed by id; when ids are duplicated, the first one is kept.
        Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportConfigBo.getFileImportSubSceneList().stream()
                .collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
        // File-import sources build one parameter object per subtask through the common utility.
        // Other sources take the migration path below, which uses migrationDataDynMap.
        // Attachment fields run as imports, so a single-update sub-scene replaces the field's old
        // file; the other types keep the delete type, under which a resumed run first removes a
        // panel file bound under the same uid.
        if (StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue())) {
            for (DynamicObject subTaskDyn : canExecuteSubDynList) {
                FileImportFileFieldInfoBo fileFieldInfoBo =
                        FileImportCommonUtils.getFileFieldInfoBoBySubTask(subTaskDyn, fileImportConfigBo,
                                subSceneBoMap.get(subTaskDyn.getLong("scene.id")),
                                StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_FIELD.getType(), subTaskDyn.getString("fieldtype"))
                                        ? FileImportTaskTypeEnum.IMPORT.getType() : FileImportTaskTypeEnum.DELETE.getType(),
                                subTaskDyn.get("datapkid"));
                fileFieldInfoBoList.add(fileFieldInfoBo);
            }
        } else {
            this.buildMigrationFileInfo(canExecuteSubDynList, fileImportConfigBo, migrationDataDynMap, subSceneBoMap, fileFieldInfoBoList);
        }
        return fileFieldInfoBoList;
    }

    private void buildMigrationFileInfo(final List<DynamicObject> canExecuteSubDynList,
        final FileImportConfigBo fileImportConfigBo, final Map<Long, DynamicObject> migrationDataDynMap,
        final Map<Long, FileImportSubSceneBo> subSceneBoMap, final List<FileImportFileFieldInfoBo> fileFieldInfoBoList) {
        for (DynamicObject subTaskDyn : canExecuteSubDynList) {
            String entityNumber = subTaskDyn.getString("entitynumber");
            // The cast requires each subtask's entity type to be a base-data type; otherwise it
            // throws ClassCastException.
            BasedataEntityType dataEntityType = (BasedataEntityType)subTaskDyn.getDataEntityType();
            FileImportFileFieldInfoBo fileFieldInfoBo =
                new FileImportFileFieldInfoBo(fileImportConfigBo.getConfigNumber(), dataEntityType.getAppId(),
                    entityNumber, subTaskDyn.getLong("datapkid"),
                    subTaskDyn.getLong("scene.id"));
            // The migration row is looked up by the subtask's own id, and the sub-scene by the
            // subtask's scene id.
            FileImportFileFieldInfoBo.FileInfo fileInfo = FileImportCommonUtils.buildFileInfo(fileImportConfigBo,
                migrationDataDynMap.get(subTaskDyn.getLong("id")),
                subSceneBoMap.get(subTaskDyn.getLong("scene.id")));
            // 无文件信息跳过
            if (fileInfo == null) {
                // The parameter object built above is discarded, so subtasks without file info add
                // no entry to the list.
                continue;
            }
            fileFieldInfoBo.setFiledNumber(subTaskDyn.getString("filednumber"));
            fileFieldInfoBo.setEntryPkId(subTaskDyn.getString("entrypkid"));
            fileInfo.setEntryPkId(subTaskDyn.getString("entrypkid"));
            fileFieldInfoBo.getFileInfoList().add(fileInfo);
            fileFieldInfoBoList.add(fileFieldInfoBo);
        }
    }

    /**
     * 保存任务完成
     */
    private void saveTaskComplete(Long taskId, DynamicObject[] subTaskArr) {
        // The task is changed only when it has no subtasks at all. It is loaded by id, and the
        // first returned row is used.
        if (ObjectUtils.isEmpty(subTaskArr)) {
            DynamicObject[] taskDynArr = fileImportTaskOpEntityService
                    .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId)});
            DynamicObject taskDyn = taskDynArr[0];
            DynamicObjectCollection failDynCol = taskDyn.getDynamicObjectCollection("failentryentity");
            if (CollectionUtils.isEmpty(failDynCol)) {
                return;
            }
            taskDyn.set("taskstatus",
                    FileImportTaskDealStatusEnum.COMPLETE.getStatus());
            fileImportTaskOpEntityService.save(taskDyn);
        }
    }

    private void deleteAllFileBySubTask(DynamicObject[] subTaskArr, FileImportConfigBo fileImportConfigBo) {
        // The delete needs at least one subtask and a loaded config.
        if (ObjectUtils.isEmpty(subTaskArr) || fileImportConfigBo == null) {
            return;
        }
        // 仅文件导入来源需要删除本地文件
        if (!StringUtils.equals(FileImportSourceEnum.FILE_IMPORT.getValue(), fileImportConfigBo.getImportSource())) {
            return;
        }
        try {
            // Each zip of the task has its own folder, named by config number, zip name and task
            // id; each is removed once.
            Set<String> zipNameSet = new HashSet<>(4);
            for (DynamicObject subTaskDyn : subTaskArr) {
                if (zipNameSet.add(subTaskDyn.getString("zipname"))) {
                    FileImportUtils.deleteLocalDirFile(subTaskDyn.getString("scene.config.number"),
                            subTaskDyn.getString("zipname"), subTaskDyn.get("task.id"));
                }
            }
        } catch (Exception exception) {
            // Delete failures are only logged, so they never replace the outcome of the execute
            // method.
            LOG.error("FileImportTaskExecuteServiceImpl.deleteAllFileBySubTask is exception." + exception);
        }
    }

    /**
     * 执行自目任务的逻辑
     * 
     * @param fileImportSubTaskExecuteBean 执行参数bean
     */
    @Override
    List<FileImportSubTaskResultBean>
        batchExecuteBizSubTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
        // The domain service executes the subtasks in the bean. Then the post-execution plugins
        // run on the same subtasks and results before the results are returned.
        List<FileImportSubTaskResultBean> resultBeanList =
                fileImportTaskDomainService.executeFileImportTask(fileImportSubTaskExecuteBean);
        executeEndService(fileImportSubTaskExecuteBean.getSubTaskList(), resultBeanList);
        return resultBeanList;
    }

    /**
     * 获取单目后置服务信息并执行后置服务
     */
    private void executeEndService(List<DynamicObject> bizTaskDynList,
            List<FileImportSubTaskResultBean> resultBeanList) {

        // Plugins run only when there are both subtasks and results.
        if (CollectionUtils.isEmpty(bizTaskDynList) || CollectionUtils.isEmpty(resultBeanList)) {
            return;
        }

        // 按插件分组子任务，减少反射次数
        Map<String, List<DynamicObject>> pluginDynListMap = new HashMap<>(10);
        for (DynamicObject bizTaskDyn : bizTaskDynList) {
            // Subtasks with no "singleplugin" value are skipped. The rest are grouped by class
            // name, so each class is resolved once.
            String pluginClass = bizTaskDyn.getString("singleplugin");
            if (StringUtils.isEmpty(pluginClass)) {
                continue;
            }
            pluginDynListMap.putIfAbsent(pluginClass, new ArrayList<>(10));
            pluginDynListMap.get(pluginClass).add(bizTaskDyn);
        }
        if (ObjectUtils.isEmpty(pluginDynListMap)) {
            return;
        }
        // Results are keyed by subtask id. Collectors.toMap throws IllegalStateException if two
        // results share an id.
        Map<Long, FileImportSubTaskResultBean> subTaskResultMap =
                resultBeanList.stream().collect(Collectors.toMap(FileImportSubTaskResultBean::getSubTaskId, bo -> bo));
        // 接口class
        Class<IFileImportExecuteSubTaskEndSingleService> serviceInterface =
                IFileImportExecuteSubTaskEndSingleService.class;
        // The batch size is read once for all plugins. It must be positive, because the page count
        // below divides by it.
        Integer batchSize = FileImportCommonService.getInstance().getFileImportBatchSize();
        for (Map.Entry<String, List<DynamicObject>> pluginEntry : pluginDynListMap.entrySet()) {
            String pluginClassStr = pluginEntry.getKey();
            Class pluginClass = FileImportCommonUtils.getClassByFullPath(pluginClassStr);
            // Classes that cannot be resolved, or that do not implement the end-service interface,
            // are skipped silently.
            if (pluginClass == null || !serviceInterface.isAssignableFrom(pluginClass)) {
                continue;
            }

            List<DynamicObject> subTaskDynList = pluginEntry.getValue();

            // 按照批次大小分批处理
            int totalPages = (subTaskDynList.size() + batchSize - 1) / batchSize;
            for (int i = 0; i < totalPages; i++) {
                int fromIndex = i * batchSize;
                int toIndex = Math.min(fromIndex + batchSize, subTaskDynList.size());
                List<DynamicObject> batchSubTaskList = subTaskDynList.subList(fromIndex, toIndex);
                List<FileImportSubTaskResultBean> taskResultBeanList = new ArrayList<>(10);
                // Results are gathered in the same order as the batch subtasks. A subtask with no
                // result adds null at its position.
                batchSubTaskList.forEach(dyn -> taskResultBeanList.add(subTaskResultMap.get(dyn.getLong("id"))));
                try {
                    // A new plugin instance is created for every batch. executeEndTask is found by
                    // reflection with two List parameters.
                    Object instance = pluginClass.newInstance();
                    // 执行后置服务
                    pluginClass
                        .getMethod("executeEndTask", List.class, List.class)
                            .invoke(instance, batchSubTaskList, taskResultBeanList);

                } catch (Exception e) {
                    // The first failing batch wraps its stack trace in an exception and stops the
                    // remaining batches and plugins.
                    LOG.error("executeServicePlugin error plugin:{}", pluginClassStr);
                    LOG.error("executeServicePlugin error", e);
                    throw new HDTCBizException(ThrowableUtils.toString(e));
                }
            }
        }
    }

}
