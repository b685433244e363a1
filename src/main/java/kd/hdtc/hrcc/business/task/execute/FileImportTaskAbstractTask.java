/*
 * Runs a file-import task as a scheduled job by splitting its executable sub-tasks into batches,
 * running each batch on a shared thread pool and then writing the outcome back to the task record.
 * batchExecuteTask groups sub-tasks by business key, pages the keys by the configured batch size,
 * loads the business data each page needs, and submits one FileImportSubTask per page. Each
 * FileImportSubTask groups its sub-tasks by field number and passes every group to the subclass's
 * batchExecuteBizSubTask. The caller then hands the returned futures to afterHandleTask, which
 * turns the results into success and fail entries, marks the task complete and updates any
 * migration cache rows. saveTaskErrInfo is the alternative ending, which marks the task aborted.
 */
package kd.hdtc.hrcc.business.task.execute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportSourceEnum;
import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileImportService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.HDTCArrayUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * @description 执行定时任务
 */
public abstract class FileImportTaskAbstractTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(FileImportTaskAbstractTask.class);

    protected IFileImportTaskDomainService fileImportTaskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);

    protected IFileImportSubTaskEntityService fileImportSubTaskEntityService = ServiceFactory.getService(IFileImportSubTaskEntityService.class);
    protected IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);
    protected IFileImportTaskOpEntityService fileImportTaskOpEntityService = ServiceFactory.getService(IFileImportTaskOpEntityService.class);
    private final IFileImportService fileImportService = ServiceFactory.getService(IFileImportService.class);

    private IFileImportCacheTEntityService fileImportCacheTEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);


    /**
     * Callable that processes one batch of sub-tasks. It is an inner class, so it uses the outer
     * instance's services and its abstract batchExecuteBizSubTask. The constructor builds all
     * lookup maps up front, so call() only reads them.
     */
    public class FileImportSubTask implements Callable<List<FileImportSubTaskResultBean>> {

        //业务数据DY
        private Map<Object, DynamicObject> bizDataDynMap;
        // 附件表数据DY
        private Map<String, DynamicObject> dataIdAttachmentDynGroupMap;

        //子任务实体DY
        private Map<String, List<DynamicObject>> fieldNumDynGroupMap;

        private FileImportTaskExecuteBean fileImportTaskExecuteBean;

        /**
         * @param fileImportTaskExecuteBean
         * @description 构造函数
         */
        public FileImportSubTask(FileImportTaskExecuteBean fileImportTaskExecuteBean) {
            // The bean supplies the batch's sub-task list, the import config, the file-field info
            // list and the business data keyed as buildSubTaskDynGroup keys it.
            this.fileImportTaskExecuteBean = fileImportTaskExecuteBean;
            // 数据子任务Dy
            List<DynamicObject> subTaskDynList = this.fileImportTaskExecuteBean.getSubTaskList();
            // 按照字段编码进行分组
            this.fieldNumDynGroupMap = this.fileImportTaskExecuteBean.getSubTaskList().stream().collect(Collectors.groupingBy(dyn -> dyn.getString("filednumber")));
            // Attachment objects are looked up once per batch by the outer helper, so call() only
            // reads from this map.
            this.dataIdAttachmentDynGroupMap = buildFieldAttachmentMap(subTaskDynList);

            // 业务实体Dy
            this.bizDataDynMap = fileImportTaskExecuteBean.getBizDataDynMap();
        }

        /**
         * @return List<FileImportSubTaskResultBean>
         * @description 实现call方法
         */
        @Override
        public List<FileImportSubTaskResultBean> call() {
            // For each field group, collects the distinct business objects and attachment objects
            // its sub-tasks refer to and keeps only the file info of that field. It then runs the
            // group through batchExecuteBizSubTask and adds the returned results. An empty
            // sub-task list returns an empty result list and saves nothing.
            List<FileImportSubTaskResultBean> resultBeanList = new ArrayList<>(10);
            List<DynamicObject> subTaskList = fileImportTaskExecuteBean.getSubTaskList();
            if (CollectionUtils.isEmpty(subTaskList)) {
                return resultBeanList;
            }
            List<DynamicObject> subTaskDynList = new ArrayList<>(10);
            // The entity metadata is taken from the first sub-task only, so every sub-task in one
            // batch is expected to belong to the same entity.
            String entityNumber = subTaskList.get(0).getString("entitynumber");
            MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
            for (Map.Entry<String, List<DynamicObject>> fieldEntry : fieldNumDynGroupMap.entrySet()) {
                long typeStartTime = System.currentTimeMillis();
                List<DynamicObject> fieldBizTaskDynList = fieldEntry.getValue();
                // Sets collapse duplicates when several sub-tasks of one field point at the same
                // business record or attachment.
                Set<DynamicObject> bizDataSet = new HashSet<>(16);
                Set<DynamicObject> bizAttachmentSet = new HashSet<>(16);
                fieldBizTaskDynList.forEach(taskDyn -> {
                    String fileFieldNumber = fieldEntry.getKey();
                    // A non-empty entry name means the field sits in an entry, not on the header.
                    // In that case the lookup key is datapkid and entrypkid concatenated, for
                    // example "1001" and "55" give "100155", the same key getEntryBizDataDynMap
                    // stores.
                    String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileFieldNumber, mainEntityType);
                    Object bizPkId = taskDyn.getString("datapkid");
                    if (StringUtils.isNotEmpty(fieldEntryName)) {
                        String entryId = taskDyn.getString("entrypkid");
                        // An entry-level sub-task with no entrypkid adds no business object for
                        // that sub-task.
                        if (StringUtils.isNotEmpty(entryId)) {
                            buildBizDataDynSet(bizDataSet, bizPkId + entryId);
                        }
                    } else {
                        buildBizDataDynSet(bizDataSet, bizPkId);
                    }
                    String fileId = taskDyn.getString("datapkid");
                    if (StringUtils.isNotEmpty(fileId)) {
                        // The attachment map is looked up with the business primary key of the
                        // sub-task.
                        bizAttachmentSet.add(dataIdAttachmentDynGroupMap.get(bizPkId));
                    }
                });
                //组装子任务执行Bean
                FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean = new FileImportSubTaskExecuteBean(fieldBizTaskDynList, fileImportTaskExecuteBean.getFileImportConfigBo(), new ArrayList<>(bizDataSet), new ArrayList<>(bizAttachmentSet));
                // Only file info whose field number equals the group key goes into this group's
                // bean, so each batchExecuteBizSubTask call sees one field's files.
                List<FileImportFileFieldInfoBo> fieldNumFileInfoList = fileImportTaskExecuteBean.getFileImportFileFieldInfoBoList().stream()
                        .filter(bean -> StringUtils.equals(bean.getFiledNumber(), fieldEntry.getKey())).collect(Collectors.toList());
                fileImportSubTaskExecuteBean.setFileImportFileFieldInfoBoList(fieldNumFileInfoList);
                resultBeanList.addAll(batchExecuteBizSubTask(fileImportSubTaskExecuteBean));
                // Sub-tasks of every group are gathered here and saved together after the loop in
                // a single call.
                subTaskDynList.addAll(fieldBizTaskDynList);
                // The timing line logs the task id of the group's first sub-task and the time
                // spent on this field group.
                LOG.info("FileImportSubTask,taskId={},fieldNumber={},cost={}ms", fieldBizTaskDynList.get(0).getLong("task.id"), fieldEntry.getKey(), System.currentTimeMillis() - typeStartTime);
            }
            // The save runs once, after all field groups have been processed and their results
            // collected.
            fileImportSubTaskEntityService.save(subTaskDynList.toArray(new DynamicObject[0]));
            return resultBeanList;
        }

        /**
         * Keys with no loaded business object are skipped, so the set contains only objects that
         * were actually found.
         */
        private void buildBizDataDynSet(Set<DynamicObject> bizDataSet, Object bizPkId) {
            DynamicObject bizDyn = bizDataDynMap.get(bizPkId);
            if (bizDyn != null) {
                bizDataSet.add(bizDyn);
            }
        }
    }

    /**
     * Builds the attachment lookup for a batch. It keeps sub-tasks whose field type is not the
     * attachment panel, or whose "fileid" is empty, and groups them by field number. It then
     * queries attachments per field with that field's data ids and file ids, and merges all
     * answers into one map. With no matching sub-tasks it returns an empty map without querying.
     */
    private Map<String, DynamicObject> buildFieldAttachmentMap(List<DynamicObject> subTaskDynList) {
        Map<String, List<DynamicObject>> panelSubTaskDynFieldGroupMap = subTaskDynList.stream().filter(subTaskDyn ->
                (!StringUtils.equals(FileFieldTypeEnum.ATTACHMENT_PANEL.getType(), subTaskDyn.getString("fieldtype")) || StringUtils.isEmpty(subTaskDyn.getString("fileid")))
        ).collect(Collectors.groupingBy(subTaskDyn -> subTaskDyn.getString("filednumber")));
        if (ObjectUtils.isEmpty(panelSubTaskDynFieldGroupMap)) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> dataIdVsAttachmentMap = new HashMap<>(16);
        // One query is made per field number, so the number of queries grows with the number of
        // distinct fields in the batch, not with the number of sub-tasks.
        for (Map.Entry<String, List<DynamicObject>> fieldEntry : panelSubTaskDynFieldGroupMap.entrySet()) {
            Set<String> bizPkIdSet = new HashSet<>(16);
            Set<String> fileIdSet = new HashSet<>(16);
            String entityNumber = null;
            List<DynamicObject> subTaskList = fieldEntry.getValue();
            for (DynamicObject subTask : subTaskList) {
                String fileId = subTask.getString("fileid");
                fileIdSet.add(fileId);
                bizPkIdSet.add(subTask.getString("datapkid"));
                // The entity number comes from the first sub-task in the group that has a
                // non-empty value and is used for the whole group.
                if (StringUtils.isEmpty(entityNumber)) {
                    entityNumber = subTask.getString("entitynumber");
                }
            }
            // putAll lets a later field's entry overwrite an earlier one that has the same key.
            dataIdVsAttachmentMap.putAll(fileImportService.queryAttachmentByEntityId(entityNumber, fieldEntry.getKey(), bizPkIdSet, fileIdSet));
        }
        return dataIdVsAttachmentMap;
    }

    /**
     * @description 执行业务BO子任务
     */
    abstract List<FileImportSubTaskResultBean> batchExecuteBizSubTask(FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean);


    /**
     * Runs after the batches are submitted. It blocks on every future in order, so it returns only
     * after all sub-tasks have finished; a sub-task that threw makes Future.get throw out of this
     * method before anything is saved. An empty future list or a task id that no longer loads
     * leaves the task untouched.
     */
    protected void afterHandleTask(Long taskId, List<Future<List<FileImportSubTaskResultBean>>> futureList, Map<Long, DynamicObject> migrationDataDynMap, String taskType) throws Exception {
        if (CollectionUtils.isEmpty(futureList)) {
            return;
        }
        List<FileImportSubTaskResultBean> taskResultBeanList = new ArrayList<>(10);
        for (Future<List<FileImportSubTaskResultBean>> future : futureList) {
            taskResultBeanList.addAll(future.get());
        }
        LOG.info("FileImportTaskAbstractTask.afterHandleTask,taskId={}", taskId);
        // Reloads the main task by id so that its success and fail entries can be changed and
        // saved in one write.
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId)});
        if (taskDynArr == null || taskDynArr.length == 0) {
            return;
        }
        DynamicObject taskDyn = taskDynArr[0];
        boolean isSuccess = true;

        Date nowDateTime = DateTimeUtils.getNowDateTime();
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection successDynCol = taskDyn.getDynamicObjectCollection("successentryentity");
        // Success entries are indexed by "id" so that each result can find its sub-task row. If
        // ids repeat, the first row wins.
        Map<Object, DynamicObject> successDynMap = successDynCol.stream().collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn, (key1, key2) -> key1));
        List<DynamicObject> migrationDataList = new ArrayList<>(10);
        for (FileImportSubTaskResultBean fileImportSubTaskResultBean : taskResultBeanList) {
            Long subTaskId = fileImportSubTaskResultBean.getSubTaskId();
            DynamicObject subTaskDyn = successDynMap.get(subTaskId);

            // A successful result marks its row SUCCESS. A failed result gets a fail entry and
            // sets the flag to false, which then stays false for the rest of the loop.
            if (fileImportSubTaskResultBean.getSuccess()) {
                subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.SUCCESS.getStatus());
            } else {
                isSuccess = false;
                buildFailTaskEntryDyn(taskDyn, nowDateTime, currUserId, fileImportSubTaskResultBean.getSubTaskId(), fileImportSubTaskResultBean.getMsg());
            }
            // The migration row reads the sub-task's deal status, so it is updated after the
            // status step above.
            buildMigrationDynInfo(migrationDataDynMap, taskType, migrationDataList, fileImportSubTaskResultBean, subTaskDyn);
            // Every processed row gets an execute time and has its "tmpurl" cleared, whatever the
            // outcome.
            subTaskDyn.set("executetime", DateTimeUtils.getNowDateTime());
            subTaskDyn.set("tmpurl", null);
        }
        // A failure sets "hasfaildata". A fully successful run clears the error log instead.
        if (!isSuccess) {
            taskDyn.set("hasfaildata", Boolean.TRUE);
        } else {
            DynamicObjectUtils.setBigText(taskDyn, "errorlog", "");
        }
        taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
        // The task with its changed entry collections is saved before the migration cache rows
        // that refer to its sub-tasks.
        fileImportTaskEntityService.save(taskDynArr);
        if (CollectionUtils.isNotEmpty(migrationDataList)) {
            // Each migration row gains a relation row to its sub-task before it is saved.
            buildRelTask(migrationDataList);
            fileImportCacheTEntityService.save(migrationDataList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies one sub-task's outcome onto its migration cache row, if there is one, and adds that
     * row to the list that gets saved. Sub-tasks without a cache row are skipped, and so is the
     * whole step when the map is empty.
     */
    private void buildMigrationDynInfo(Map<Long, DynamicObject> migrationDataDynMap, String taskType, List<DynamicObject> migrationDataList, FileImportSubTaskResultBean fileImportSubTaskResultBean, DynamicObject subTaskDyn) {
        if (!ObjectUtils.isEmpty(migrationDataDynMap)) {
            DynamicObject migrationDataDyn = migrationDataDynMap.get(subTaskDyn.getLong("id"));
            if (migrationDataDyn != null) {
                // For a delete task, a successful sub-task is stored as
                // UN_IMPORT_ROLLBACK_SUCCESS. Every other case copies the sub-task's deal status
                // as it is.
                if (StringUtils.equals(FileImportTaskTypeEnum.DELETE.getType(), taskType) &&
                        StringUtils.equals(subTaskDyn.getString("dealstatus"), FileImportSubTaskDealStatusEnum.SUCCESS.getStatus())) {
                    migrationDataDyn.set("dealstatus", FileImportMeditopeStatusEnum.UN_IMPORT_ROLLBACK_SUCCESS.getStatus());
                } else {
                    migrationDataDyn.set("dealstatus", subTaskDyn.getString("dealstatus"));
                }
                DynamicObjectUtils.setBigText(migrationDataDyn, "errmsg", fileImportSubTaskResultBean.getMsg());
                // The "filetask" reference is set to a new empty sub-task object that carries only
                // the id, which is enough to link the cache row to the sub-task.
                DynamicObject subTaskNewDyn = fileImportSubTaskEntityService.generateEmptyDynamicObject();
                subTaskNewDyn.set("id", subTaskDyn.getLong("id"));
                migrationDataDyn.set("filetask", subTaskNewDyn);
            }
            if (migrationDataDyn != null) {
                migrationDataList.add(migrationDataDyn);
            }
        }
    }


    /**
     * Appends a fail entry for one sub-task. It copies the zip name, file name and row number from
     * the success entry with the same id, and adds the message, time, user and EXECUTE_FAIL type.
     * If no success entry has that id, nothing is added.
     */
    protected void buildFailTaskEntryDyn(DynamicObject taskDyn, Date nowDateTime, long currUserId, Long subTaskId, String failMsg) {
        DynamicObjectCollection failDynCol = taskDyn.getDynamicObjectCollection("failentryentity");
        DynamicObjectCollection successEntryEntityCol = taskDyn.getDynamicObjectCollection("successentryentity");
        // The id index is rebuilt on every call, so marking n sub-tasks as failed rescans the
        // success entries n times.
        Map<Long, DynamicObject> validSuccessDynMap = successEntryEntityCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (key1, key2) -> key1));
        DynamicObject validSuccessDyn = validSuccessDynMap.get(subTaskId);
        if (validSuccessDyn == null) {
            return;
        }
        // The fail entry is built from the entry type that the task's own metadata declares under
        // "failentryentity", so it fits the collection it is added to.
        MainEntityType dataEntityType = (MainEntityType) taskDyn.getDataEntityType();
        Map<String, EntityType> entityType = dataEntityType.getAllEntities();
        EntityType entryType = entityType.get("failentryentity");
        DynamicObject failDyn = new DynamicObject(entryType);
        failDyn.set("failzipname", validSuccessDyn.getString("zipname"));
        failDyn.set("failfilename", validSuccessDyn.getString("filename"));
        DynamicObjectUtils.setBigText(failDyn, "failmsg", failMsg);
        failDyn.set("failcreatetime", nowDateTime);
        failDyn.set("failmodifytime", nowDateTime);
        failDyn.set("failmodifier", currUserId);
        failDyn.set("failcreator", currUserId);
        failDyn.set("rownum", validSuccessDyn.getInt("successrownum"));
        failDyn.set("failtype", FileImportFailTypeEnum.EXECUTE_FAIL.getValue());
        failDynCol.add(failDyn);
    }


    /**
     * Returns the sub-tasks whose "dealstatus" equals the given status, in array order. A null or
     * empty array gives an empty list.
     */
    public List<DynamicObject> getCanExecute(DynamicObject[] subTaskDynArr, String dealStatus) {
        if (HDTCArrayUtils.isEmpty(subTaskDynArr)) {
            return new ArrayList<>();
        }
        return Arrays.stream(subTaskDynArr).filter(subDyn -> StringUtils.equals(subDyn.getString("dealstatus"), dealStatus)).collect(Collectors.toList());
    }


    /**
     * Ending used when a run breaks off. It marks the task ABORTED, stores the message in the
     * error log, saves the task, and then updates the cache rows when migration data is present.
     */
    protected void saveTaskErrInfo(Long taskId, Map<Long, DynamicObject> migrationDataDynMap, String errMsg) {
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", taskId)});
        LOG.error("FileImportTaskExecuteServiceImpl.saveMainTaskErrInfo is exception.", errMsg);
        DynamicObject fileImportTaskDyn = taskDynArr[0];
        fileImportTaskDyn.set("taskstatus", FileImportTaskDealStatusEnum.ABORTED.getStatus());
        DynamicObjectUtils.setBigText(fileImportTaskDyn, "errorlog", errMsg);
        fileImportTaskEntityService.save(taskDynArr);
        if (!ObjectUtils.isEmpty(migrationDataDynMap)) {
            saveMigrationDynResult(fileImportTaskDyn, migrationDataDynMap);
        }
    }

    /**
     * Reloads the cache rows that belong to this main task and to the sub-tasks in the map. It
     * copies each sub-task's current deal status and message onto them, adds a relation row, and
     * saves them. A task without success entries, or with no matching cache rows, changes nothing
     * here.
     */
    private void saveMigrationDynResult(DynamicObject fileImportTaskDyn, Map<Long, DynamicObject> migrationDataDynMap) {
        DynamicObjectCollection subTaskCol = fileImportTaskDyn.getDynamicObjectCollection("successentryentity");
        if (CollectionUtils.isEmpty(subTaskCol)) {
            return;
        }
        List<Long> subTaskIdList = migrationDataDynMap.values().stream().map(dyn -> dyn.getLong("filetask.id")).collect(Collectors.toList());
        // The id is read as a string and parsed, so the "maintaskid" filter gets a Long value.
        Long taskId = Long.parseLong(fileImportTaskDyn.getString("id"));
        DynamicObject[] migrationDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("maintaskid", "=", taskId),
                new QFilter("filetask.id", "in", subTaskIdList)});
        if (ObjectUtils.isEmpty(migrationDynArr)) {
            return;
        }
        // toMap here has no merge function, so two success entries with the same id would throw
        // IllegalStateException.
        Map<Long, DynamicObject> subTaskIdVsDynMap = subTaskCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        for (DynamicObject migrationDyn : migrationDynArr) {
            // Each reloaded row is matched to a success entry through its "filetask.id".
            DynamicObject subTaskDyn = subTaskIdVsDynMap.get(migrationDyn.getLong("filetask.id"));
            migrationDyn.set("dealstatus", subTaskDyn.getString("dealstatus"));
            DynamicObjectUtils.setBigText(migrationDyn, "errmsg", DynamicObjectUtils.getBigText(subTaskDyn, "msg"));
        }
        buildRelTask(Arrays.asList(migrationDynArr));
        fileImportCacheTEntityService.save(migrationDynArr);
    }


    /**
     * Loads the business records a batch needs, keyed by record id, or by record id plus entry id
     * for entry fields. Only sub-tasks of the field types chosen by getFileTypeCanExecuteDynList
     * take part. They are grouped by entity, and each entity's map is merged in. A null config or
     * no such sub-tasks gives an empty map.
     */
    protected Map<Object, DynamicObject> getFileTaskBizDataDyn(List<DynamicObject> canExecuteDynList, FileImportConfigBo fileImportConfigBo, String taskType) {
        Map<Object, DynamicObject> bizDynMap = new HashMap<>(16);
        List<DynamicObject> fileTaskCanExecuteDynList = getFileTypeCanExecuteDynList(canExecuteDynList, taskType);
        if (CollectionUtils.isEmpty(fileTaskCanExecuteDynList) || fileImportConfigBo == null) {
            return bizDynMap;
        }
        Map<String, List<DynamicObject>> entitySubTaskDynMap = fileTaskCanExecuteDynList.stream().collect(Collectors.groupingBy(dyn -> dyn.getString("entitynumber")));

        for (Map.Entry<String, List<DynamicObject>> entityEntry : entitySubTaskDynMap.entrySet()) {
            Map<Object, DynamicObject> entityBizDataDynMap = getEntityBizDataDynMap(fileImportConfigBo, entityEntry);
            if (!ObjectUtils.isEmpty(entityBizDataDynMap)) {
                bizDynMap.putAll(entityBizDataDynMap);
            }
        }
        return bizDynMap;
    }

    /**
     * Works out which properties to read for one entity. These are the key and show fields that
     * belong to this entity, plus every sub-scene field except attachment panels. It then queries
     * the records named by the sub-tasks' "datapkid", narrowed by the entry ids collected in
     * buildEntryIdMap.
     */
    private Map<Object, DynamicObject> getEntityBizDataDynMap(FileImportConfigBo fileImportConfigBo, Map.Entry<String, List<DynamicObject>> entityEn) {
        String entityNumber = entityEn.getKey();
        List<DynamicObject> subTaskDynList = entityEn.getValue();
        MainEntityType entityType = MetadataUtils.getMainEntityType(entityNumber);
        Set<String> selectPropertiesSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(subTaskDynList)) {
            return new HashMap<>();
        }
        fileImportConfigBo.getKeyFieldSet().stream().filter(bo -> StringUtils.equals(entityNumber, bo.getEntityNumber())).forEach(bo -> selectPropertiesSet.add(bo.getFiledNumber()));
        fileImportConfigBo.getShowFieldSet().stream().filter(bo -> StringUtils.equals(entityNumber, bo.getEntityNumber())).forEach(bo -> selectPropertiesSet.add(bo.getFiledNumber()));
        for (FileImportSubSceneBo fileImportSubSceneBo : fileImportConfigBo.getFileImportSubSceneList()) {
            FileImportFieldBo fieldInfo = fileImportSubSceneBo.getFieldInfo();
            String filedNumber = fieldInfo.getFiledNumber();
            // Attachment panel fields are left out of the selected properties.
            if (!StringUtils.equals(fileImportSubSceneBo.getFieldType(), FileFieldTypeEnum.ATTACHMENT_PANEL.getType())) {
                selectPropertiesSet.add(filedNumber);
            }
        }

        // Data keys are read as Long here, while the maps elsewhere use string keys built from the
        // same field.
        Set<Long> dataPkIdSet = subTaskDynList.stream().map(dyn -> dyn.getLong("datapkid")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(dataPkIdSet)) {
            return new HashMap<>();
        }
        Map<String, Set<String>> entryIdKeyVsValueSetMap = new HashMap<>(16);
        // Fills entryIdKeyVsValueSetMap as a side effect and returns the entry names used, and the
        // query on the next line reads that map.
        Set<String> fieldEntryNameSet = buildEntryIdMap(subTaskDynList, entityType, entryIdKeyVsValueSetMap);
        DynamicObject[] bizDataDynArr = fileImportService.getBizDataDynArr(entityNumber, selectPropertiesSet, dataPkIdSet, entryIdKeyVsValueSetMap);
        if (ObjectUtils.isEmpty(bizDataDynArr)) {
            return new HashMap<>();
        }
        // When any sub-task targets an entry, the result is keyed per record and entry through
        // getEntryBizDataDynMap. Otherwise it is keyed by the record id string alone.
        if (!CollectionUtils.isEmpty(fieldEntryNameSet)) {
            Map<Object, DynamicObject> bizDataDynMap = new HashMap<>(16);
            for (String entryKey : fieldEntryNameSet) {
                bizDataDynMap.putAll(getEntryBizDataDynMap(entryKey, bizDataDynArr, entryIdKeyVsValueSetMap));
            }
            return bizDataDynMap;
        } else {
            // Keys are the record id as a string. If ids repeat, the first record is kept.
            return Arrays.stream(bizDataDynArr).collect(Collectors.toMap(dyn -> dyn.getString("id"),
                    dyn -> dyn, (key1, key2) -> key1));
        }
    }


    /**
     * For each sub-task with an "entrypkid", finds the entry that holds its field. It adds the
     * entry id under a key such as "entryentity.id" in the given map and records the entry name.
     * Sub-tasks without an entry id are skipped. It returns the entry names seen, which is an
     * empty set if none qualify.
     */
    private Set<String> buildEntryIdMap(List<DynamicObject> subTaskDynList, MainEntityType entityType, Map<String, Set<String>> entryIdKeyVsValueSetMap) {
        Set<String> fieldEntryNameSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(subTaskDynList)) {
            return null;
        }
        for (DynamicObject subTaskDyn : subTaskDynList) {
            String entryPkId = subTaskDyn.getString("entrypkid");
            if (StringUtils.isEmpty(entryPkId)) {
                continue;
            }
            String fileFieldNumber = subTaskDyn.getString("filednumber");
            String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(fileFieldNumber, entityType);
            String entryIdField = fieldEntryName + "." + "id";
            // putIfAbsent makes sure the set exists, so ids from many sub-tasks of the same entry
            // collect under one key.
            entryIdKeyVsValueSetMap.putIfAbsent(entryIdField, new HashSet<>(16));
            entryIdKeyVsValueSetMap.get(entryIdField).add(entryPkId);
            fieldEntryNameSet.add(fieldEntryName);
        }
        return fieldEntryNameSet;
    }

    /**
     * Indexes the records by record id plus entry id for each entry row of entryKey whose id was
     * requested. It also indexes each record by its id alone. Both use putIfAbsent, so the first
     * record seen for a key is kept.
     */
    private Map<Object, DynamicObject> getEntryBizDataDynMap(String entryKey, DynamicObject[] bizDataDynArr, Map<String, Set<String>> entryIdKeyVsValueSetMap) {
        Map<Object, DynamicObject> bizDataDynMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(bizDataDynArr)) {
            return bizDataDynMap;
        }
        Set<String> entryIdSet = new HashSet<>(16);
        // The id set joins the requested ids of every entry, not only of entryKey.
        entryIdKeyVsValueSetMap.values().forEach(idSet -> entryIdSet.addAll(idSet));
        for (DynamicObject dyn : bizDataDynArr) {
            Object bizDataId = dyn.get("id");
            DynamicObjectCollection entryDynCol = dyn.getDynamicObjectCollection(entryKey);
            if (!CollectionUtils.isEmpty(entryDynCol)) {
                // Rows are scanned from last to first, which does not change the result because
                // each row only adds under its own key.
                for (int i = entryDynCol.size() - 1; i >= 0; i--) {
                    DynamicObject entryDyn = entryDynCol.get(i);
                    if (entryIdSet.contains(entryDyn.getString("id"))) {
                        String entryId = entryDyn.getString("id");
                        // The concatenated key matches the one built in buildSubTaskDynGroup and
                        // FileImportSubTask, for example record "1001" with entry "55" gives
                        // "100155".
                        String dataEntryPkId = bizDataId.toString();
                        if (StringUtils.isNotEmpty(entryId)) {
                            dataEntryPkId = dataEntryPkId + entryId;
                        }
                        bizDataDynMap.putIfAbsent(dataEntryPkId, dyn);
                    }
                }
                // Only records that have at least one row in this entry are added under their
                // plain id.
                bizDataDynMap.putIfAbsent(dyn.getString("id"), dyn);
            }
        }
        return bizDataDynMap;
    }

    /**
     * Picture and attachment fields always need business data (an import's single update removes
     * the field's old file). Sub-tasks of any other type are left out of the business data query.
     */
    private List<DynamicObject> getFileTypeCanExecuteDynList(List<DynamicObject> canExecuteDynList, String taskType) {
        Set<String> fileFieldTypeSet = new HashSet<>(16);
        fileFieldTypeSet.add(FileFieldTypeEnum.PICTURE.getType());
        fileFieldTypeSet.add(FileFieldTypeEnum.ATTACHMENT_FIELD.getType());
        return getTaskBizDataDynList(canExecuteDynList, fileFieldTypeSet);
    }

    /**
     * Keeps the sub-tasks whose "fieldtype" is in the given set. If either input is empty, it
     * returns an empty list.
     */
    private List<DynamicObject> getTaskBizDataDynList(List<DynamicObject> canExecuteDynList, Set<String> fileTypeSet) {
        if (CollectionUtils.isEmpty(canExecuteDynList) || CollectionUtils.isEmpty(fileTypeSet)) {
            return new ArrayList<>();
        }
        return canExecuteDynList.stream().filter(dyn -> fileTypeSet.contains(dyn.getString("fieldtype"))).collect(Collectors.toList());
    }


    /**
     * Splits the sub-tasks into pages of business keys and gives each page its own
     * FileImportSubTask on the common executor. It returns the futures for afterHandleTask. A null
     * config, or no sub-tasks or no file-field info, gives an empty list and submits nothing.
     */
    protected List<Future<List<FileImportSubTaskResultBean>>> batchExecuteTask(List<DynamicObject> canExecuteSubDynList,
                                                                               FileImportConfigBo fileImportConfigBo,
                                                                               List<FileImportFileFieldInfoBo> fileFieldInfoBoList, String taskType) throws Exception {
        if (CollectionUtils.isEmpty(canExecuteSubDynList) || fileImportConfigBo == null || CollectionUtils.isEmpty(fileFieldInfoBoList)) {
            return new ArrayList<>();
        }
        Map<Object, List<DynamicObject>> subTaskDynGroupMap = new HashMap<>(16);

        // This fills subTaskDynGroupMap as a side effect and returns the distinct keys, so all
        // sub-tasks of one record, or of one record entry, end up in the same page.
        List<Object> bizDataBoIdList = buildSubTaskDynGroup(canExecuteSubDynList, subTaskDynGroupMap);
        Integer batchSize = FileImportCommonService.getInstance().getFileImportBatchSize();
        // Ceiling division gives the page count. For example, 250 keys with a batch size of 100
        // give (250 + 99) / 100 = 3 pages, covering indexes 0–100, 100–200 and 200–250.
        int totalPages = (bizDataBoIdList.size() + batchSize - 1) / batchSize;

        ExecutorService executorService = ExecutorFactory.getCommonExecutor();
        List<Callable<List<FileImportSubTaskResultBean>>> taskList = new ArrayList<>(10);
        for (int i = 0; i < totalPages; i++) {
            int fromIndex = i * batchSize;
            int toIndex = Math.min(fromIndex + batchSize, bizDataBoIdList.size());
            // subList is copied into a set so that membership tests during filtering are quick.
            Set<Object> bizBoIdSet = new HashSet<>(bizDataBoIdList.subList(fromIndex, toIndex));
            if (CollectionUtils.isEmpty(bizBoIdSet)) {
                continue;
            }
            //批量获取处理的数据
            List<DynamicObject> batchSubTaskDynList = buildBatchSubTaskDynList(subTaskDynGroupMap, bizBoIdSet);
            //数据详情
            Map<Object, DynamicObject> fileImportBizDynMap = getFileTaskBizDataDyn(batchSubTaskDynList, fileImportConfigBo, taskType);
            // The business data map is passed to the bean's constructor here and set again further
            // down.
            FileImportTaskExecuteBean fileImportTaskExecuteBean = new FileImportTaskExecuteBean(batchSubTaskDynList, fileImportConfigBo, fileImportBizDynMap);
            if (CollectionUtils.isNotEmpty(fileFieldInfoBoList)) {
                List<FileImportFileFieldInfoBo> batchFileFieldInfoBoList = fileFieldInfoBoList.stream()
                        .filter(bo -> bizBoIdSet.contains(bo.getDataPkId()) || bizBoIdSet.contains(bo.getDataPkId() + bo.getEntryPkId())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(batchFileFieldInfoBoList)) {
                    fileImportTaskExecuteBean.setFileImportFileFieldInfoBoList(batchFileFieldInfoBoList);
                }
            }
            //数据详情
            fileImportTaskExecuteBean.setBizDataDynMap(fileImportBizDynMap);
            taskList.add(new FileImportSubTask(fileImportTaskExecuteBean));
        }
        // invokeAll waits until every page's task has finished, so the futures it returns are
        // already complete.
        return executorService.invokeAll(taskList);
    }

    /**
     * Groups sub-tasks under their business key, which is "datapkid" alone or "datapkid"
     * concatenated with a non-empty "entrypkid". It returns each key once. The keys come out of a
     * HashSet, so page membership does not follow the input order.
     */
    protected List<Object> buildSubTaskDynGroup(List<DynamicObject> canExecuteSubDynList, Map<Object, List<DynamicObject>> subTaskDynGroupMap) {
        if (CollectionUtils.isEmpty(canExecuteSubDynList)) {
            return new ArrayList<>();
        }
        Set<Object> bizDataBoIdSet = new HashSet<>(10);
        for (DynamicObject subTaskDyn : canExecuteSubDynList) {
            Object bizPkId = subTaskDyn.get("datapkid");
            String entryId = subTaskDyn.getString("entrypkid");
            if (StringUtils.isNotEmpty(entryId)) {
                // Concatenation turns the key into a String even when "datapkid" was read as
                // another type. That is why the two forms can be compared as strings later.
                bizPkId = bizPkId + entryId;
            }
            subTaskDynGroupMap.putIfAbsent(bizPkId, new ArrayList<>(10));
            List<DynamicObject> subTaskDynList = subTaskDynGroupMap.get(bizPkId);
            subTaskDynList.add(subTaskDyn);
            bizDataBoIdSet.add(bizPkId);
        }
        return new ArrayList<>(bizDataBoIdSet);
    }


    /**
     * Returns every sub-task whose group key is in the page's key set, so one page is a union of
     * whole groups.
     */
    protected List<DynamicObject> buildBatchSubTaskDynList(Map<Object, List<DynamicObject>> subTaskDynGroupMap, Set<Object> bizBoIdSet) {
        List<DynamicObject> batchSubTaskDynList = new ArrayList<>(10);
        subTaskDynGroupMap.forEach((bizBoId, subTaskDynList) -> {
            if (!bizBoIdSet.contains(bizBoId)) {
                return;
            }
            batchSubTaskDynList.addAll(subTaskDynList);
        });
        return batchSubTaskDynList;
    }


    /**
     * Loads the migration cache rows linked to these sub-tasks, keyed by sub-task id. If ids
     * repeat, the first row wins. It only queries when the config exists and its import source is
     * not FILE_IMPORT. Otherwise, or when nothing is found, it returns an empty map.
     */
    protected Map<Long, DynamicObject> getMigrationDataDynMap(List<DynamicObject> canExecuteSubDynList, FileImportConfigBo fileImportConfigBo) {
        List<Long> subTaskIdList = canExecuteSubDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(subTaskIdList) && fileImportConfigBo != null
                && !StringUtils.equals(fileImportConfigBo.getImportSource(), FileImportSourceEnum.FILE_IMPORT.getValue())) {
            DynamicObject[] migrationDataDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(
                    new QFilter[]{new QFilter("filetask.id", "in", subTaskIdList)});
            if (ObjectUtils.isEmpty(migrationDataDynArr)) {
                return new HashMap<>();
            }
            return Arrays.stream(migrationDataDynArr).
                    collect(Collectors.toMap(dyn -> dyn.getLong("filetask.id"), dyn -> dyn, (key1, key2) -> key1));
        } else {
            return new HashMap<>();
        }
    }


    /**
     * For each cache row, adds one relation row to its "reltask" multi-basedata collection. The
     * new row points at a sub-task object that carries only the row's "filetask.id".
     * "reltaskcount" is then set to the collection size, so every call adds another row and raises
     * the count by one.
     */
    private void buildRelTask(List<DynamicObject> migrationDynList) {
        if (CollectionUtils.isEmpty(migrationDynList)) {
            return;
        }
        for (DynamicObject migrationDyn : migrationDynList) {
            // The cast relies on "reltask" being a multi-basedata field, because only that
            // collection type provides the row type used to build the new entry.
            MulBasedataDynamicObjectCollection relTaskDynCol = (MulBasedataDynamicObjectCollection) migrationDyn.getDynamicObjectCollection("reltask");
            DynamicObjectType dynamicObjectType = relTaskDynCol.getDynamicObjectType();
            DynamicObject mulBaseDyn = new DynamicObject(dynamicObjectType);
            DynamicObject relSubTaskDyn = fileImportSubTaskEntityService.generateEmptyDynamicObject();
            relSubTaskDyn.set("id", migrationDyn.getLong("filetask.id"));
            mulBaseDyn.set("fbasedataid", relSubTaskDyn);
            relTaskDynCol.add(mulBaseDyn);
            migrationDyn.set("reltaskcount", relTaskDynCol.size());
        }
    }

}
