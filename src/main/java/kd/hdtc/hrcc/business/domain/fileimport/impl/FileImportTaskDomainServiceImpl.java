/*
 * Manages file-import tasks. Each task record holds a "successentryentity" of sub tasks, one per
 * file to bind to a business record, and a "failentryentity" of rows that failed validation.
 * fileImportTaskProcessing validates the uploaded zip and Excel contents, writes both entries,
 * saves the task and then creates a schedule job through genExecuteTask. executeFileImportTask and
 * executeFileDeleteTask bind or unbind attachments for a batch of sub tasks of one field type. The
 * list and detail readers compute progress from the two entries and overlay the state of the
 * platform schedule job. migrationAllSourceFile turns cached migration rows into tasks page by
 * page and starts their jobs on a background thread.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.service.FileImportCommonService;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportTaskHandleUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportConfigEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportGConfEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportSubTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFieldBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFilePathBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskExecuteBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubTaskResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportTaskData;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateFailDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportValidateSuccessDataBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.EntityFieldDealUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportFileNameUtils;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportSubTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskHasFailEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.sdk.hdtc.hrcc.fileimport.model.FileInfo;
import kd.sdk.hdtc.hrcc.fileimport.service.IFileMigrationService;

/**
 * Keeps no per-call state. The collaborating services are fetched from ServiceFactory when an
 * instance is built and are shared by every method.
 */
public class FileImportTaskDomainServiceImpl
    implements IFileImportTaskDomainService {

  private static Log LOG = LogFactory.getLog(FileImportTaskDomainServiceImpl.class);

  private IFileImportSubTaskEntityService fileImportSubTaskEntityService =
      ServiceFactory.getService(IFileImportSubTaskEntityService.class);
  private IFileImportTaskEntityService fileImportTaskEntityService =
      ServiceFactory.getService(IFileImportTaskEntityService.class);
  private IFileImportConfigDomainService fileImportConfigDomainService =
      ServiceFactory.getService(IFileImportConfigDomainService.class);
  private IFileImportConfigEntityService fileImportConfigEntityService =
      ServiceFactory.getService(IFileImportConfigEntityService.class);
  private IFileImportFileOpApplicationService fileImportFileOpApplicationService =
      ServiceFactory.getService(IFileImportFileOpApplicationService.class);
  private IFileImportGConfEntityService fileImportGConfEntityService =
    ServiceFactory.getService(IFileImportGConfEntityService.class);
  private IFileImportCacheTEntityService fileImportCacheTEntityService =
    ServiceFactory.getService(IFileImportCacheTEntityService.class);
  private IFileImportMigrationDomainService fileImportMigrationDomainService =
    ServiceFactory.getService(IFileImportMigrationDomainService.class);

  /**
   * Sub task properties loaded by getSubTasksByTaskId. "task.tasktype" comes with each row, so the
   * parent task type is available without a second query.
   */
  private static final String SUB_SELECT_PROPS =
      "id,dealstatus,tmpurl,fieldtype,datapkid,filednumber,zipname,zipurl,filename,scene,entitynumber,task,task.id,task.tasktype,"
      + "executetime,singleplugin,msg,msg_tag,fileid,successrownum,fileuid,size,showvalue,showvalue_tag,entrypkid";
  /**
   * Task properties used by the list and detail views. Both entry collections are loaded, so
   * progress and counts are computed in memory rather than by separate queries.
   */
  private static final String SELECT_PROPS =
      "id,number,name,creator.name,modifier.name,createtime,modifytime,config,config.name,config.businessdomain.name,"
          + "taskstatus,taskid,tasktype,failentryentity,failentryentity.failtype,successentryentity.dealstatus,hasfaildata,errorlog,errorlog_tag,filecount";

  private static final String TASK = "task";
  private static final String TASK_STATUS = "taskstatus";
  /**
   * Values for the executeType argument of batchExecuteSubTaskByFileType. Any value other than
   * "import" takes the unbind-only branch.
   */
  private static final String FILE_IMPORT_TYPE = "import";
  private static final String FILE_DELETE_TYPE = "delete";

  @Override
  public DynamicObject[] getSubTasksByTaskId(long bizTaskId) {
    // Matches sub task rows whose "task" reference equals the given hrcc task id. Nothing is
    // filtered by status, so executed and pending sub tasks are all returned.
    return fileImportSubTaskEntityService.query(SUB_SELECT_PROPS,
        new QFilter[] {new QFilter(TASK, "=", bizTaskId)});
  }

  @Override
  public FileImportTaskData getAllValidTaskInfoList(QFilter initFilter, int pageIndex,
      int pageSize) {

    // only tasks in these statuses are listed
    ImmutableList<String> validateStatusFilter =
        ImmutableList.of(FileImportTaskDealStatusEnum.EXECUTING.getStatus(),
            FileImportTaskDealStatusEnum.COMPLETE.getStatus(),
            FileImportTaskDealStatusEnum.ABORTED.getStatus(),
            FileImportTaskDealStatusEnum.FAIL.getStatus(),
            FileImportTaskDealStatusEnum.VALIDATA.getStatus());
    // The status list is always applied. The caller's filter is only ANDed onto it, so it can
    // narrow the result but never widen it to other statuses.
    QFilter statusFilter = new QFilter(TASK_STATUS, "in", validateStatusFilter);
    if (initFilter != null) {
      statusFilter.and(initFilter);
    }
    // The count runs before the page query. An empty result therefore skips both the page query
    // and the schedule lookup.
    int count = fileImportTaskEntityService.count(new QFilter[] {statusFilter});

    FileImportTaskData fileImportTaskData = new FileImportTaskData();
    fileImportTaskData.setPageSize(pageSize);
    fileImportTaskData.setPageIndex(pageIndex);
    // Total starts at 0, so the early return still reports the requested paging with an empty task
    // list.
    fileImportTaskData.setTotal(0);
    if (count <= 0) {
      return fileImportTaskData;
    }

    fileImportTaskData.setTotal(count);
    if (initFilter != null) {
      statusFilter.and(initFilter);
    }
    // Newest modified tasks come first. pageIndex and pageSize are passed to the entity service
    // unchanged.
    DynamicObject[] taskArr = fileImportTaskEntityService.queryPageCollection(
        SELECT_PROPS, new QFilter[] {statusFilter}, "modifytime desc", pageIndex, pageSize);
    List<FileImportTaskBean> resultList = Lists.newArrayListWithExpectedSize(taskArr.length);
    Arrays.stream(taskArr).forEach(data -> {
      FileImportTaskBean fileImportTaskBean = new FileImportTaskBean();
      fileImportTaskBean.setId(data.getLong("id"));
      fileImportTaskBean.setIdStr(data.getString("id"));
      fileImportTaskBean.setTaskName(data.getString("name"));
      fileImportTaskBean.setTaskNumber(data.getString("number"));
      fileImportTaskBean.setConfigName(data.getString("config.name"));
      fileImportTaskBean.setTaskId(data.getString("taskid"));
      fileImportTaskBean.setTaskStatus(data.getString(TASK_STATUS));
      fileImportTaskBean.setModifyTime(data.getDate("modifytime"));
      fileImportTaskBean.setCreatorName(data.getString("creator.name"));
      DynamicObject sceneDyn = data.getDynamicObject("config");
      // Tasks without a config get an empty business name rather than null.
      fileImportTaskBean.setBusiness(sceneDyn != null ? sceneDyn.getString("businessdomain.name") : "");
      // An unknown task type code leaves the bean's task type unset.
      FileImportTaskTypeEnum taskType = FileImportTaskTypeEnum.getByType(data.getString("tasktype"));
      if (taskType != null) {
        fileImportTaskBean.setTaskType(taskType.getName());
      }

      fileImportTaskBean.setHasFailData(data.getBoolean("hasfaildata") ?
          FileImportTaskHasFailEnum.YES.getName() : FileImportTaskHasFailEnum.NO.getName());
      // Counts every failure entry, whether it came from validation or from execution.
      fileImportTaskBean.setFailNum(getDynColSize(data.getDynamicObjectCollection("failentryentity")));
      // Progress here is measured against the task's "filecount", unlike the detail view, which
      // divides by the number of sub task entries.
      fileImportTaskBean.setTaskProcess(getTaskCompletionProgress(data));
      fileImportTaskBean.setSuccessNum(getSuccessDetailDynList(
          data.getDynamicObjectCollection("successentryentity")).size());
      fileImportTaskBean.setFailureReason(DynamicObjectUtils.getBigText(data, "errorlog"));
      resultList.add(fileImportTaskBean);
    });

    // merge the state of the scheduled jobs into the task beans
    List<String> taskIdList = resultList.stream().map(FileImportTaskBean::getTaskId).collect(Collectors.toList());
    LOG.info("getAllValidTaskInfoList select bos task start taskIdList:{}",taskIdList);
    // One batched schedule query covers the whole page instead of one query per task.
    List<TaskInfo> taskInfoList = ScheduleServiceHelper.queryTask(taskIdList);
    if (CollectionUtils.isNotEmpty(taskInfoList)) {
      // Schedule tasks without an id are dropped. If the same id appears twice, the later entry
      // wins.
      Map<String, TaskInfo> bizTaskMap = taskInfoList.stream().filter(data -> data != null && data.getId() != null)
        .collect(Collectors.toMap(TaskInfo::getId, data -> data, (v1, v2) -> v2));
      resultList.stream().forEach(fileImportTaskBean -> {
        TaskInfo bizTask = bizTaskMap.get(fileImportTaskBean.getTaskId());
        if (bizTask != null) {
          // The schedule failure reason replaces the stored error log only when the hrcc status is
          // FAIL or ABORTED and the schedule reports a non-empty reason.
          if ((StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(), fileImportTaskBean.getTaskStatus())
            || StringUtils.equals(FileImportTaskDealStatusEnum.ABORTED.getStatus(), fileImportTaskBean.getTaskStatus()))
            && StringUtils.isNotEmpty(bizTask.getFailureReason())) {
            fileImportTaskBean.setFailureReason(bizTask.getFailureReason());
          }
          // A job aborted on the schedule side overrides the stored status. For example, a task
          // stored as EXECUTING whose job reports "ABORTED" is shown as ABORTED.
          if (StringUtils.equals("ABORTED", bizTask.getStatus())) {
            fileImportTaskBean.setTaskStatus(FileImportTaskDealStatusEnum.ABORTED.getStatus());
          }
        }
        // If the status code matches no enum value, the raw code is shown as its name.
        FileImportTaskDealStatusEnum taskStatusEnum = FileImportTaskDealStatusEnum.getByStatus(fileImportTaskBean.getTaskStatus());
        fileImportTaskBean.setTaskStatusName(taskStatusEnum == null ? fileImportTaskBean.getTaskStatus() : taskStatusEnum.getName());
      });
      LOG.info("getAllValidTaskInfoList select bos task end taskIdList.size:{}",taskIdList.size());
    }

    fileImportTaskData.setTaskList(resultList);
    fileImportTaskData.initEnumField();
    return fileImportTaskData;
  }

  @Override
  public FileImportTaskBean getValidTaskInfoById(long bizTaskId) {
    // Returns null when no task has this id. A found task yields a single bean built from the same
    // property set as the list view.
    DynamicObject task = fileImportTaskEntityService.queryOne(SELECT_PROPS,
        new QFilter[] {new QFilter("id", "=", bizTaskId)});
    if (task == null) {
      return null;
    }
    FileImportTaskBean fileImportTaskBean = new FileImportTaskBean();
    fileImportTaskBean.setId(task.getLong("id"));
    fileImportTaskBean.setIdStr(task.getString("id"));
    fileImportTaskBean.setConfigName(task.getString("config.name"));
    fileImportTaskBean.setTaskId(task.getString("taskid"));
    fileImportTaskBean.setTaskStatus(task.getString(TASK_STATUS));
    fileImportTaskBean.setCreateTime(task.getDate("createtime"));
    fileImportTaskBean.setCreatorName(task.getString("creator.name"));
    fileImportTaskBean.setTaskType(task.getString("tasktype"));
    DynamicObjectCollection failEntryEntity = task.getDynamicObjectCollection("failentryentity");
    // A missing failure entry collection counts as zero failures.
    fileImportTaskBean.setFailNum(failEntryEntity == null ? 0 : failEntryEntity.size());
    fileImportTaskBean.setFailureReason(DynamicObjectUtils.getBigText(task, "errorlog"));

    // progress and success count from the sub task entries
    DynamicObjectCollection successEntryEntityDynCol = task.getDynamicObjectCollection("successentryentity");
    if (CollectionUtils.isNotEmpty(successEntryEntityDynCol)) {
      long successNum = successEntryEntityDynCol.stream().filter(data -> StringUtils.equals(data.getString("dealstatus"), FileImportSubTaskDealStatusEnum.SUCCESS.getStatus())).count();
      long failNum = successEntryEntityDynCol.stream().filter(data -> StringUtils.equals(data.getString("dealstatus"), FileImportSubTaskDealStatusEnum.FAIL.getStatus())).count();
      // Only SUCCESS and FAIL sub tasks count as done. For example, 10 entries with 6 successes
      // and 2 failures give floor(8 / 10 * 100) = 80. With no entries, progress and success count
      // stay unset.
      fileImportTaskBean.setTaskProcess((int) Math.floor((double) (successNum + failNum) / successEntryEntityDynCol.size() * 100));
      fileImportTaskBean.setSuccessNum(successNum);
    }

    // merge the state of the scheduled job
    LOG.info("getValidTaskInfoById select bos task start taskId:{}",fileImportTaskBean.getTaskId());
    // Uses the same merge rules as the list view, but for a single schedule id.
    TaskInfo taskInfo = ScheduleServiceHelper.queryTask(fileImportTaskBean.getTaskId());
    if (taskInfo != null) {
      LOG.info("getAllValidTaskInfoList select bos task end taskId:{},taskStatus:{},failureReason",fileImportTaskBean.getTaskId(),
        taskInfo.getStatus(),taskInfo.getFailureReason());
      if ((StringUtils.equals(FileImportTaskDealStatusEnum.FAIL.getStatus(), fileImportTaskBean.getTaskStatus())
        || StringUtils.equals(FileImportTaskDealStatusEnum.ABORTED.getStatus(), fileImportTaskBean.getTaskStatus()))
        && StringUtils.isNotEmpty(taskInfo.getFailureReason())) {
        fileImportTaskBean.setFailureReason(taskInfo.getFailureReason());
      }
      if (StringUtils.equals("ABORTED", taskInfo.getStatus())) {
        fileImportTaskBean.setTaskStatus(FileImportTaskDealStatusEnum.ABORTED.getStatus());
      }
    } else {
      LOG.info("getAllValidTaskInfoList select bos task end task is null taskId:{}",fileImportTaskBean.getTaskId());
    }
    // The status name is set whether or not the task has a schedule job (a task completed without
    // valid files has none).
    FileImportTaskDealStatusEnum taskStatusEnum = FileImportTaskDealStatusEnum.getByStatus(fileImportTaskBean.getTaskStatus());
    fileImportTaskBean.setTaskStatusName(taskStatusEnum == null ? fileImportTaskBean.getTaskStatus() : taskStatusEnum.getName());
    return fileImportTaskBean;
  }

  @Override
  public List<FileImportSubTaskResultBean> executeFileImportTask(
      FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
    // A null bean or an empty sub task list returns an empty result without calling a deal
    // service.
    if (fileImportSubTaskExecuteBean == null
        || CollectionUtils.isEmpty(fileImportSubTaskExecuteBean.getSubTaskList())) {
      return new ArrayList<>();
    }
    return batchExecuteSubTaskByFileType(fileImportSubTaskExecuteBean, FILE_IMPORT_TYPE);
  }

  @Override
  public List<FileImportSubTaskResultBean> executeFileDeleteTask(
      FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean) {
    // An empty sub task list returns an empty result and no attachments are unbound.
    if (CollectionUtils.isEmpty(fileImportSubTaskExecuteBean.getSubTaskList())) {
      return new ArrayList<>();
    }
    return batchExecuteSubTaskByFileType(fileImportSubTaskExecuteBean, FILE_DELETE_TYPE);
  }

  /**
   * Executes a batch of sub tasks of one file field type.
   *
   * @param fileImportSubTaskExecuteBean sub tasks with their business data
   * @param executeType import or delete
   * @return List<FileImportSubTaskResultBean>
   */
  private List<FileImportSubTaskResultBean> batchExecuteSubTaskByFileType(
      FileImportSubTaskExecuteBean fileImportSubTaskExecuteBean, String executeType) {
    // Repeats the callers' guard, so the empty-result rule still holds if this method is reached
    // another way.
    if (fileImportSubTaskExecuteBean == null
        || CollectionUtils.isEmpty(fileImportSubTaskExecuteBean.getSubTaskList())) {
      return new ArrayList<>();
    }
    // Results are added only after the whole batch has gone through. Any exception discards the
    // partial results and propagates.
    List<FileImportSubTaskResultBean> resultBeanList = new ArrayList<>(10);

    List<DynamicObject> subTaskList = null;
    long startTime = System.currentTimeMillis();
    String fileType = null;
    try {
      subTaskList = fileImportSubTaskExecuteBean.getSubTaskList();
      LOG.info("batchExecuteSubTaskByFileType,executeType={},subTaskList.size={}", executeType,
          subTaskList.size());
      // The first sub task's field type selects the deal service for the whole batch, so callers
      // must group sub tasks by field type.
      fileType = subTaskList.get(0).getString("fieldtype");
      FileImportConfigBo fileImportConfigBo =
          fileImportSubTaskExecuteBean.getFileImportConfigBo();

      IFileFieldDealService fileFieldDealService = FileImportFieldDealServiceFactory
          .getServiceByType(FileFieldTypeEnum.getBizModelTypeByLevel(fileType));

      List<DynamicObject> bizDataDynList = fileImportSubTaskExecuteBean.getBizDataList();
      List<FileImportSubTaskResultBean> batchResultBeanList = new ArrayList<>(10);
      List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList =
          fileImportSubTaskExecuteBean.getFileImportFileFieldInfoBoList();
      // One result bean is created per sub task, carrying the entity number, the sub task id and
      // "datapkid". The same list is passed to every deal-service step of this batch.
      subTaskList.forEach(subTaskDyn -> batchResultBeanList
          .add(new FileImportSubTaskResultBean(subTaskDyn.getString("entitynumber"),
              subTaskDyn.getLong("id"), subTaskDyn.get("datapkid"))));
      // The import order is: plugin upload, then (for manual import only) remote upload and
      // field-info building, then unbinding the old attachments, then binding the new ones, then
      // copying file ids back. Deleting only unbinds.
      if (StringUtils.equals(executeType, FILE_IMPORT_TYPE)) {
        // files carried by a migration plugin are uploaded by the plugin
        handleCarryFileUrl(fileImportConfigBo, fileImportFileFieldInfoBoList);
        if (FileImportCommonUtils.isManualFileImport(fileImportConfigBo)) {
          long uploadStartTime = System.currentTimeMillis();
          // The map returned by the upload is keyed by data id. The next call uses it to fill the
          // field infos with the uploaded paths.
          Map<Object, FileImportFilePathBean> dataIdVsPathMap =
              fileFieldDealService.uploadFileToRemote(fileImportConfigBo,
                  fileImportFileFieldInfoBoList, batchResultBeanList);
          LOG.info("uploadFileToRemote,fileType={},fileImportFileFieldInfoBoList.size={},cost={}ms",
              fileType, fileImportFileFieldInfoBoList.size(),
              System.currentTimeMillis() - uploadStartTime);
          fileFieldDealService.buildFileImportFileFieldInfoBo(fileImportFileFieldInfoBoList,
              bizDataDynList, dataIdVsPathMap, fileImportConfigBo, batchResultBeanList);
        }
        // remove existing attachments before binding the new ones
        fileFieldDealService.unBingingAttachment(fileImportConfigBo, fileImportFileFieldInfoBoList,
            bizDataDynList, batchResultBeanList);
        // Runs after the unbind, so the business records end up with the new attachments rather
        // than a mix of old and new.
        fileFieldDealService.doBingingAttachment(fileImportFileFieldInfoBoList, bizDataDynList,
            batchResultBeanList);
        // Runs last, after any plugin or remote upload has set the file ids. It only changes the
        // sub task objects in memory and saves nothing.
        buildSubTaskFileId(subTaskList, fileImportFileFieldInfoBoList, fileImportConfigBo);
      } else {
        // The delete branch never uploads or binds. It only removes attachments from the business
        // data.
        fileFieldDealService.unBingingAttachment(fileImportConfigBo, fileImportFileFieldInfoBoList,
            bizDataDynList, batchResultBeanList);
      }
      resultBeanList.addAll(batchResultBeanList);
    } catch (Exception e) {
      LOG.error("batchExecuteSubTaskByFileType\u53d1\u751f\u5f02\u5e38\uff0cfileType=" + fileType, e);
      // The field type is put into the error code, so the caller can tell which batch failed. The
      // finally block still logs the cost.
      throw new KDBizException(e, new ErrorCode("fileType=" + fileType, e.getMessage()));
    } finally {
      LOG.info(
          "batchExecuteSubTaskByFileType,executeType={},fileType={},bizSubTaskList.size={},cost={}ms",
          executeType, fileType, subTaskList != null ? subTaskList.size() : 0,
          System.currentTimeMillis() - startTime);
    }
    return resultBeanList;
  }

  /**
   * Uploads the files through the configured migration plugin and stores the returned file ids.
   *
   * @param fileImportConfigBo import configuration
   * @param fileImportFileFieldInfoBoList file field infos
   */
  private void handleCarryFileUrl(FileImportConfigBo fileImportConfigBo,
      List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
    // Does nothing unless there are field infos and the configuration is an operation-file import.
    if (CollectionUtils.isEmpty(fileImportFileFieldInfoBoList)
        || !FileImportCommonUtils.isOpFile(fileImportConfigBo)) {
      return;
    }
    String handleClass = fileImportConfigBo.getHandleClass();
    // The plugin class is resolved from its full class name. A class that cannot be found, or that
    // does not implement IFileMigrationService, is skipped silently and the file ids stay as they
    // were.
    Class<?> pluginClass = FileImportCommonUtils.getClassByFullPath(handleClass);
    Class<IFileMigrationService> serviceInterface = IFileMigrationService.class;
    if (pluginClass == null || !serviceInterface.isAssignableFrom(pluginClass)) {
      // the plugin must implement IFileMigrationService
      return;
    }
    List<FileInfo> fileInfoList = new ArrayList<>(10);
    Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap = new HashMap<>(16);
    // Fills both collections in a single pass. The list is sent to the plugin, and the map lets
    // the plugin's answers be matched back by file uid.
    buildFileInfoBoMap(fileImportFileFieldInfoBoList, fileInfoList, fileInfoMap);
    try {
      // Needs a public no-argument constructor. upload(List) is then called by reflection, so the
      // plugin's return value is cast unchecked to List<FileInfo>.
      Object instance = pluginClass.newInstance();
      LOG.info("file,upload,is,start,pluginClass={},fileInfoList.size={}",
          pluginClass, fileInfoList.size());
      long startTime = System.currentTimeMillis();
      List<FileInfo> uploadResultList =
          (List<FileInfo>) pluginClass.getMethod("upload", List.class).invoke(instance, fileInfoList);
      LOG.info("file,upload,is,end,pluginClass={},fileInfoList.size={},cost={}ms",
          pluginClass, fileInfoList.size(), System.currentTimeMillis() - startTime);
      // An empty or null answer from the plugin leaves every file id unchanged.
      if  (CollectionUtils.isEmpty(uploadResultList)){
        return;
      }
      for (FileInfo fileInfo : uploadResultList) {
        // Each returned entry is matched by fileUid to the file info that was sent, so the plugin
        // must return uids it was given.
        FileImportFileFieldInfoBo.FileInfo fileImportInfo = fileInfoMap.get(fileInfo.getFileUid());
        fileImportInfo.setFileId(fileInfo.getFileId());
      }
    } catch (Exception e) {
      LOG.error("executeServicePlugin,error,plugin:{}", pluginClass.toString());
      LOG.error("executeServicePlugin,error", e);
      // Any failure, including reflection errors, is rethrown with its full stack text. That
      // aborts the surrounding sub task batch.
      throw new HDTCBizException(ThrowableUtils.toString(e));
    }
  }

  /**
   * Builds the plugin file parameters and a map of file uid to file info.
   *
   * @param fileImportFileFieldInfoBoList file field infos
   * @param fileInfoList receives the plugin file parameters
   * @param fileInfoMap receives file uid to file info
   */
  private void buildFileInfoBoMap(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
      List<FileInfo> fileInfoList, Map<String, FileImportFileFieldInfoBo.FileInfo> fileInfoMap) {
    // Flattens the files of all field infos. If two files share a uid, both are sent, but the map
    // keeps only the later one.
    for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
      for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
        FileInfo fileInfoParam = new FileInfo(fileInfo.getFileName(), fileInfo.getFileId(),
            fileInfo.getFileUid(), fileInfo.getSize());
        fileInfoParam.setCreateMen(fileInfo.getCreateMen());
        fileInfoParam.setCreateTime(fileInfo.getCreateTime());
        fileInfoParam.setCreateName(fileInfo.getCreateName());
        fileInfoList.add(fileInfoParam);
        fileInfoMap.put(fileInfo.getFileUid(), fileInfo);
      }
    }
  }

  /**
   * Writes the file ids back to the sub tasks.
   *
   * @param bizSubTaskList sub tasks
   * @param fileImportFileFieldInfoBoList file field infos
   * @param fileImportConfigBo import configuration
   */
  private void buildSubTaskFileId(List<DynamicObject> bizSubTaskList,
      List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList,
      FileImportConfigBo fileImportConfigBo) {
    // Indexes this batch's sub tasks by id, keeping the first on duplicates. Every file info's sub
    // task id must belong to this batch.
    Map<Object, DynamicObject> subTaskMap =
        bizSubTaskList.stream().collect(Collectors.toMap(dyn -> dyn.get("id"), dyn -> dyn, (key1,key2) -> key1));
    for (FileImportFileFieldInfoBo fileFieldInfoBo : fileImportFileFieldInfoBoList) {
      for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileFieldInfoBo.getFileInfoList()) {
        DynamicObject subTaskDyn = subTaskMap.get(fileInfo.getSubTaskId());
        subTaskDyn.set("fileid", fileInfo.getFileId());
      }
    }
  }

  /**
   * Restarts a task: unzips its files again and creates a new job.
   *
   * @param taskId hrcc task id
   */
  @Override
  public void continueTask(long taskId) {
    // Errors anywhere below are only logged. If one occurs before the save, the task keeps its old
    // job id.
    LOG.info("continueTask,start,taskId:{}", taskId);
    try {
      DynamicObject[] taskArr = fileImportTaskEntityService.loadDynamicObjectArray(
          new QFilter[] {new QFilter("id", "=", taskId)});
      if (ObjectUtils.isEmpty(taskArr)) {
        return;
      }
      DynamicObject task = taskArr[0];
      String configNumber = task.getString("config.number");
      DynamicObjectCollection fileDetailCol = task.getDynamicObjectCollection("successentryentity");
      if (CollectionUtils.isEmpty(fileDetailCol)) {
        LOG.info("continueTask,fileDetailCol,is,empty.taskId={}", taskId);
        return;
      }

      // zipurl -> zipname
      Map<String, String> fileUrlVsZipNameMap = fileDetailCol.stream().collect(
          Collectors.toMap(dyn -> dyn.getString("zipurl"),dyn -> dyn.getString("zipname"), (key1,key2) -> key1));

      for (Map.Entry<String, String> entry : fileUrlVsZipNameMap.entrySet()) {
        // Clears the local directory before unzipping, so files left by an earlier run do not mix
        // with the new ones.
        FileImportUtils.deleteLocalDirFile(configNumber,
            FileImportFileNameUtils.getFilePrefixName(entry.getValue()), taskId);
        FileImportUtils.unzipFileToLocal(entry.getKey(), configNumber,
            FileImportFileNameUtils.getFilePrefixName(entry.getValue()), taskId, false);
      }
      // The new schedule job id replaces the old one on the task and is saved straight away.
      String bosTaskId = FileImportTaskHandleUtils.generateFileImportJob(taskId);
      task.set("taskid", bosTaskId);
      fileImportTaskEntityService.save(task);
    } catch (Exception e) {
      LOG.error("continueTask,is,exception.taskId="+taskId, e);
    }
  }

  /**
   * Completion progress in percent, at most 100.
   *
   * @param taskDyn task
   */
  @Override
  public int getTaskCompletionProgress(DynamicObject taskDyn) {
    // Counts sub tasks no longer UN_EXECUTE plus all failure entries, measured against
    // "filecount". For example, filecount 20 with 12 executed and 3 failures gives (15 / 20) * 100
    // = 75.
    DynamicObjectCollection successDynCol =
        taskDyn.getDynamicObjectCollection("successentryentity");

    List<DynamicObject> hadExecuteDynList = getHadExecuteDynList(successDynCol);
    int fileCount = taskDyn.getInt("filecount");
    // Returns 0 before dividing, so a task with no recorded file count shows no progress.
    if (fileCount == 0) {
      return 0;
    }
    DynamicObjectCollection failDynCol = taskDyn.getDynamicObjectCollection("failentryentity");
    double numerator = (double) hadExecuteDynList.size() + failDynCol.size();
    int progress = (int) ((numerator / fileCount) * 100);
    // Capped because executed sub tasks and failure entries together can exceed filecount.
    return Math.min(progress, 100);
  }

  /**
   * Size of an entry collection, 0 if null.
   *
   * @param entryEntityCol DynamicObjectCollection
   */
  private int getDynColSize(DynamicObjectCollection entryEntityCol) {
    if (entryEntityCol == null) {
      return 0;
    }
    return entryEntityCol.size();
  }

  /**
   * Entries that were executed successfully.
   *
   * @param entryEntity DynamicObjectCollection
   */
  private List<DynamicObject> getSuccessDetailDynList(DynamicObjectCollection entryEntity) {
    if (entryEntity == null) {
      return new ArrayList<>();
    }
    // Only entries whose dealstatus equals SUCCESS are kept. Failed and pending entries are
    // excluded.
    return entryEntity.stream().filter(dyn -> StringUtils.equals(dyn.getString("dealstatus"),
        FileImportSubTaskDealStatusEnum.SUCCESS.getStatus())).collect(Collectors.toList());
  }

  /**
   * Entries that are no longer waiting to be executed.
   *
   * @param entryEntity DynamicObjectCollection
   */
  private List<DynamicObject> getHadExecuteDynList(DynamicObjectCollection entryEntity) {
    if (entryEntity == null) {
      return new ArrayList<>();
    }
    // Keeps every status except UN_EXECUTE, so both successes and failures count as executed.
    return entryEntity.stream().filter(dyn -> !StringUtils.equals(dyn.getString("dealstatus"),
        FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus())).collect(Collectors.toList());
  }

  /**
   * Validates the files, saves the sub task and failure entries, then creates the execution job. A
   * task that fails before the job is created gets its final status and error log saved here
   * instead.
   */
  @Override
  public void fileImportTaskProcessing(Long configSceneId, Long taskBizId,
      List<FileImportAttachmentInfo> allZipFileInfoList,
      List<FileImportExcelTempBean> fileImportExcelTempBeanList) {
    LOG.info("validAndStartTask start,configSceneId={},taskBizId={}", configSceneId, taskBizId);
    FileImportConfigBo fileImportConfigBo =
        fileImportConfigDomainService.getConfigBoById(configSceneId);
    DynamicObject[] fileImportTaskDynArr = fileImportTaskEntityService
        .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", taskBizId)});
    // A missing configuration or task is only logged. Nothing is saved, so the task keeps its
    // current status.
    if (fileImportConfigBo == null || ObjectUtils.isEmpty(fileImportTaskDynArr)) {
      LOG.error(
          "validAndStartTask validAndStartTask or fileImportTaskDynArr is null,configSceneId={},taskBizId={}",
          configSceneId, taskBizId);
      return;
    }
    DynamicObject fileImportTaskDyn = fileImportTaskDynArr[0];

    try {

      // Returns null when there are no attachments. Validation then saves nothing, and the job is
      // still generated.
      FileImportPreviewResultBo fileImportPreviewResultBo =
          getFileImportPreviewResultBo(fileImportConfigBo, allZipFileInfoList, fileImportExcelTempBeanList, fileImportTaskDyn.get("id"));

      // Must come before genExecuteTask, because the job is created from the task after its sub
      // task entries have been saved.
      validTaskDataAndSaveResult(fileImportPreviewResultBo, fileImportTaskDyn, fileImportConfigBo);

      genExecuteTask(fileImportTaskDyn);
    } catch (HDTCBizException hdtcBizException) {
      LOG.error("validAndStartTask is exception,configSceneId={},taskBizId={}",
          configSceneId, taskBizId);
      // Other error codes abort the task like any other error.
      ErrorCode errorCode = hdtcBizException.getErrorCode();
      // no valid data: the task is completed with the message as error log
      if (StringUtils.equals(errorCode.getCode(), EnumResponseCode.FAIL_501.getCode())){
        saveTaskInfo(fileImportTaskDyn, FileImportTaskDealStatusEnum.COMPLETE, errorCode.getMessage());
        return;
      }
      saveTaskInfo(fileImportTaskDyn, FileImportTaskDealStatusEnum.ABORTED, ThrowableUtils.toString(hdtcBizException));
    } catch (Throwable exception) {
      // Any other error aborts the task and stores the full stack text as its error log.
      saveTaskInfo(fileImportTaskDyn, FileImportTaskDealStatusEnum.ABORTED, ThrowableUtils.toString(exception));
      LOG.error("validAndStartTask is exception,configSceneId={},taskBizId={}",
          configSceneId, taskBizId);
      LOG.error(exception);
    }
  }

  /**
   * Order matters here. Entries are built, zip urls resolved and the task saved before the no-data
   * exception is thrown, so validation failures are kept even when no row succeeded.
   */
  public void validTaskDataAndSaveResult(FileImportPreviewResultBo fileImportPreviewResultBo,
      DynamicObject fileImportTaskDyn, FileImportConfigBo fileImportConfigBo) {
    if (fileImportPreviewResultBo == null) {
      LOG.error("validAndSaveResult fileImportPreviewResultBo is null",
          fileImportConfigBo.getConfigId());
      return;
    }
    List<FileImportValidateSuccessDataBean> successDataList = null;
    MainEntityType dataEntityType =
        (MainEntityType) fileImportTaskDyn.getDataEntityType();
    // These two calls fill the success and fail lists that are read back just below.
    fileImportPreviewResultBo.analysisSuccessDataBeanList(fileImportPreviewResultBo,
        fileImportConfigBo);
    fileImportPreviewResultBo.analysisFailDataBeanList(fileImportPreviewResultBo);
    List<FileImportValidateFailDataBean> failDataList = fileImportPreviewResultBo.getFailDataList();
    successDataList = fileImportPreviewResultBo.getSuccessDataList();
    if (CollectionUtils.isNotEmpty(successDataList)) {
      // An empty config object with only the id set is enough to store the reference.
      DynamicObject mainConfigDyn = fileImportConfigEntityService.generateEmptyDynamicObject();
      mainConfigDyn.set("id", fileImportConfigBo.getConfigId());
      DynamicObjectCollection subTaskDynCol =
          fileImportTaskDyn.getDynamicObjectCollection("successentryentity");
      fileImportTaskDyn.set("config", mainConfigDyn);
      fileImportTaskDyn.set(TASK_STATUS, FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
      // "shownum" and "showfield" record how many display fields the configuration has and which
      // ones, the latter as JSON.
      fileImportTaskDyn.set("shownum", fileImportConfigBo.getShowFieldSet().size());
      DynamicObjectUtils.setBigText(fileImportTaskDyn, "showfield",
          JSONObject.toJSONString(fileImportConfigBo.getShowFieldSet()));
      buildSubTaskEntryDyn(successDataList, subTaskDynCol, dataEntityType);
    }

    // Failure entries are added whether or not any row succeeded.
    buildValidFailEntry(failDataList, fileImportTaskDyn, dataEntityType);
    // every file of the upload counts towards the progress: the sub tasks and the rejected files
    fileImportTaskDyn.set("filecount", successDataList.size() + failDataList.size());
    fileImportTaskDyn.set(TASK_STATUS, FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());

    LOG.info("validAndSaveResult,successDataList.size={}", successDataList.size());
    // Overwrites each sub task's zip url with the path found among the task's zip attachments, or
    // null when no attachment has that zip name.
    buildSubTaskZipUrl(fileImportTaskDyn);
    fileImportConfigEntityService.save(fileImportTaskDyn);
    if (CollectionUtils.isEmpty(successDataList)) {
      // Code 501 is the one fileImportTaskProcessing turns into a COMPLETE task carrying this
      // message.
      throw new HDTCBizException(new ErrorCode(EnumResponseCode.FAIL_501.getCode(), FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo()));
    }
  }

  private FileImportPreviewResultBo getFileImportPreviewResultBo(FileImportConfigBo fileImportConfigBo,
      List<FileImportAttachmentInfo> allZipFileInfoList,
      List<FileImportExcelTempBean> fileImportExcelTempBeanList, Object pkId) {
    if (CollectionUtils.isEmpty(allZipFileInfoList)) {
      return null;
    }
    List<FileImportFileFieldInfoBo.FileInfo> allChildFileInfoList = new ArrayList<>(10);
    // The first attachment whose name does not end in ".zip" is treated as the Excel file. If
    // every attachment is a zip, get() throws, and the caller aborts the task.
    FileImportAttachmentInfo excelFileImportAttachmentInfo =
        allZipFileInfoList.stream()
            .filter(
                fileImportAttachmentInfo -> !fileImportAttachmentInfo.getFileName().endsWith(".zip"))
            .findFirst().get();

    // Builds one child file info per file, taken from the Excel and the temp beans for this task
    // id.
    FileImportUtils.buildAllChildFileInfoList(fileImportConfigBo, allChildFileInfoList,
        excelFileImportAttachmentInfo, fileImportExcelTempBeanList, pkId);

    FileImportPreviewResultBo fileImportPreviewResultBo =
        new FileImportPreviewResultBo(allChildFileInfoList, fileImportConfigBo);

    // File names are validated against the configuration before the result is returned for
    // analysis.
    fileImportConfigDomainService.validateFileNameByConfig(fileImportPreviewResultBo);
    return fileImportPreviewResultBo;
  }

  private void buildSubTaskZipUrl(DynamicObject taskDyn) {
    DynamicObjectCollection successSubTaskDynCol =
        taskDyn.getDynamicObjectCollection("successentryentity");
    Map<String, String> zipFilePathMap = getZipFileMap(taskDyn.getPkValue());
    // Sub tasks are matched to attachments by zip name.
    for (DynamicObject subTaskDyn : successSubTaskDynCol) {
      String zipName = subTaskDyn.getString("zipname");
      subTaskDyn.set("zipurl", zipFilePathMap.get(zipName));
    }
  }

  /**
   * Maps the zip attachments of a task: zipName -> fileUrl
   *
   * @param taskId task id
   */
  private Map<String, String> getZipFileMap(Object taskId) {
    // A null task id yields an empty map, so every sub task's zip url becomes null.
    if (taskId == null) {
      return new HashMap<>();
    }

    // Reads the zip attachments from the "attachmentpanelap" panel of the "hrcc_fileimporttaskop"
    // form for this task.
    List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(
      "hrcc_fileimporttaskop", taskId, "attachmentpanelap", false);
    Map<String, String> zipFilePathMap = new HashMap<>(10);
    for (Map<String, Object> attachmentMap : attachmentList) {
      Object zipFileName = attachmentMap.get("name");
      Object fileId = attachmentMap.get("relativeUrl");
      // Attachments without a name or url are skipped. If two attachments share a name, the later
      // one wins.
      if (ObjectUtils.isEmpty(fileId) || ObjectUtils.isEmpty(zipFileName)) {
        continue;
      }
      Object filePath = FileUtils.dealPath(fileId.toString(), null);
      zipFilePathMap.put(zipFileName.toString(), filePath.toString());
    }
    return zipFilePathMap;
  }

  private void buildValidFailEntry(List<FileImportValidateFailDataBean> failDataList,
      DynamicObject taskDyn, MainEntityType dataEntityType) {
    // Nothing is added when there are no failures, and hasfaildata is then left as it was.
    if (CollectionUtils.isNotEmpty(failDataList)) {
      DynamicObjectCollection failEntryCol =
          taskDyn.getDynamicObjectCollection("failentryentity");
      Map<String, EntityType> entityType = dataEntityType.getAllEntities();
      EntityType entryType = entityType.get("failentryentity");
      long currUserId = RequestContext.get().getCurrUserId();
      // One timestamp and the current user are shared by every failure entry built in this call.
      Date nowDateTime = DateTimeUtils.getNowDateTime();
      // Sorting the caller's list in place makes seq follow row order. For example, rows 7, 3 and
      // 5 become seq 1, 2 and 3 for rows 3, 5 and 7.
      failDataList.sort(
          Comparator.comparingInt(FileImportValidateFailDataBean::getRowNum));
      int i = 1;
      for (FileImportValidateFailDataBean failDataBean : failDataList) {
        DynamicObject failDyn = new DynamicObject(entryType);
        failDyn.set("failzipname", failDataBean.getZipName());
        failDyn.set("failfilename", failDataBean.getSourceFileName());
        DynamicObjectUtils.setBigText(failDyn, "failmsg", failDataBean.getFailMsg());
        failDyn.set("failcreatetime", nowDateTime);
        failDyn.set("failmodifytime", nowDateTime);
        failDyn.set("failmodifier", currUserId);
        failDyn.set("failcreator", currUserId);
        failDyn.set("rownum", failDataBean.getRowNum());
        // These entries are marked as validation failures, as opposed to failures recorded during
        // execution.
        failDyn.set("failtype", FileImportFailTypeEnum.VALID_FAIL.getValue());
        failDyn.set("seq", i++);
        failEntryCol.add(failDyn);
      }
      taskDyn.set("hasfaildata", Boolean.TRUE);
    }
  }

  private void buildSubTaskEntryDyn(List<FileImportValidateSuccessDataBean> successDataList,
      DynamicObjectCollection subTaskDynCol, MainEntityType dataEntityType) {
    // Sub task entries are created from the "successentryentity" type of the task's own metadata.
    Map<String, EntityType> entityTypeMap = dataEntityType.getAllEntities();
    EntityType entryType = entityTypeMap.get("successentryentity");
    IBaseEntityService sceneEntityService =
        CommonEntityServiceFactory.getEntityService("hrcc_fileimpsubcfg");
    Set<Long> subSceneIdSet = successDataList.stream()
        .map(bean -> bean.getFileImportSubSceneBo().getSubSceneId()).collect(Collectors.toSet());
    // Loads the sub scene configurations referenced by the success rows, so each sub task can
    // point to its scene and copy its single plugin.
    DynamicObject[] subSceneDynArr = sceneEntityService.query(
        "id,config,name,number,singleplugin", new QFilter[] {new QFilter("id", "in", subSceneIdSet)});
    // If no sub scene configurations are found, no sub task entries are added.
    if (ObjectUtils.isEmpty(subSceneDynArr) || CollectionUtils.isEmpty(subSceneIdSet)) {
      return;
    }
    Map<Long, DynamicObject> subSceneIdVsDynMap = Arrays.stream(subSceneDynArr)
        .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    // Sorted by row number, so seq follows the Excel row order.
    successDataList.sort(
        Comparator.comparingInt(FileImportValidateSuccessDataBean::getRowNum));
    // The first row's first field supplies the main entity for the whole list, so all rows must
    // target the same entity.
    String entityNumber = successDataList.get(0).getFileImportFieldBoList().get(0).getEntityNumber();
    MainEntityType mainEntityType = MetadataUtils.getMainEntityType(entityNumber);
    int i = 1;
    for (FileImportValidateSuccessDataBean successDataBean : successDataList) {
      // Every success row must carry an "id" field with a numeric value. get() and parseLong below
      // throw otherwise.
      FileImportFieldBo idFileImportFieldBo = successDataBean.getFileImportFieldBoList()
          .stream().filter(dataBean -> StringUtils.equals(dataBean.getFiledNumber(), "id"))
          .findFirst().get();
      DynamicObject subTaskDyn = new DynamicObject(entryType);
      DynamicObject scene = subSceneIdVsDynMap.get(successDataBean.getFileImportSubSceneBo().getSubSceneId());
      subTaskDyn.set("scene", scene);
      subTaskDyn.set("zipname", successDataBean.getZipName());
      subTaskDyn.set("zipurl", successDataBean.getZipUrl());
      subTaskDyn.set("filename", successDataBean.getSourceFileName());
      subTaskDyn.set("dealstatus", FileImportSubTaskDealStatusEnum.UN_EXECUTE.getStatus());
      subTaskDyn.set("tmpurl", successDataBean.getTemUrl());
      subTaskDyn.set("datapkid", Long.parseLong(idFileImportFieldBo.getValue()));
      subTaskDyn.set("fieldtype", successDataBean.getFileImportSubSceneBo().getFieldType());
      subTaskDyn.set("entitynumber", idFileImportFieldBo.getEntityNumber());
      subTaskDyn.set("filednumber",
          successDataBean.getFileImportSubSceneBo().getFieldInfo().getFiledNumber());
      // A non-empty result means the target field sits in an entry. For example, for entry
      // "entryentity", the row is searched for a field "entryentity.id".
      String fieldEntryName = EntityFieldDealUtils.getFieldEntryName(
        successDataBean.getFileImportSubSceneBo().getFieldInfo().getFiledNumber(), mainEntityType);
      if (StringUtils.isNotEmpty(fieldEntryName)) {
        // the field lies in an entry: keep the entry row id as well
        Optional<FileImportFieldBo> entryIdOption = successDataBean.getFileImportFieldBoList()
          .stream().filter(dataBean -> StringUtils.equals(dataBean.getFiledNumber(),
            fieldEntryName + "." + "id")).findFirst();
        if (entryIdOption.isPresent()) {
          subTaskDyn.set("entrypkid",entryIdOption.get().getValue());
        } else {
          LOG.info("buildSubTaskEntryDyn,{}.of.entrypkid.is.null,datapkid={}",fieldEntryName,Long.parseLong(idFileImportFieldBo.getValue()));
        }
      }
      subTaskDyn.set("seq", i++);
      // The single plugin is copied only when the sub scene configuration was found.
      if (scene != null) {
        subTaskDyn.set("singleplugin", scene.getString("singleplugin"));
      }
      // All field values of the row are kept as JSON for display.
      DynamicObjectUtils.setBigText(subTaskDyn, "showvalue",
          JSONObject.toJSONString(successDataBean.getFileImportFieldBoList()));
      subTaskDyn.set("successrownum", successDataBean.getRowNum());
      subTaskDyn.set("fileuid", successDataBean.getFileUid());
      subTaskDyn.set("size", successDataBean.getSize());
      subTaskDynCol.add(subTaskDyn);
    }
  }

  @Override
  public void genExecuteTask(DynamicObject fileImportTaskDyn) {
    // The job is created first. Its id and EXECUTING status are then saved together on the task.
    String taskId = fileImportFileOpApplicationService.generateFileImportJob(fileImportTaskDyn);
    fileImportTaskDyn.set("taskid", taskId);
    fileImportTaskDyn.set(TASK_STATUS, FileImportTaskDealStatusEnum.EXECUTING.getStatus());
    fileImportTaskEntityService.save(fileImportTaskDyn);
  }

  private void saveTaskInfo(DynamicObject fileImportTaskDyn,
      FileImportTaskDealStatusEnum complete, String message) {
    // Both callers, COMPLETE and ABORTED, leave the task flagged as having failure data, with the
    // message stored as its error log.
    fileImportTaskDyn.set(TASK_STATUS, complete.getStatus());
    fileImportTaskDyn.set("hasfaildata", Boolean.TRUE);
    DynamicObjectUtils.setBigText(fileImportTaskDyn, "errorlog", message);
    fileImportTaskEntityService.save(fileImportTaskDyn);
  }

  /**
   * Migrates the cached source files into import tasks.
   *
   * @param selectIdList selected ids, all if empty
   */
  @Override
  public void migrationAllSourceFile(List<Object> selectIdList) {
    LOG.info("migrationAllSourceFile,is,start");
    long startTime = 0;
    try {
      startTime = System.currentTimeMillis();
      // The configured import sources limit which cached rows are picked up. An empty set stops
      // the migration with an error.
      Set<String> allImportSourceSet = fileImportGConfEntityService.getAllImportSourceFromCache();
      if (CollectionUtils.isEmpty(allImportSourceSet)) {
        throw new HDTCBizException(FileImportTipsEnum.MIGRATION_GCCONF_ERROR.getInfo());
      }
      // not yet imported or rolled back, from a configured import source
      QFilter filter = new QFilter("dealstatus", "in",
          ImmutableSet.of(FileImportMeditopeStatusEnum.UN_IMPORT.getStatus(),
              FileImportMeditopeStatusEnum.UN_IMPORT_ROLLBACK_SUCCESS.getStatus()));
      filter.and(new QFilter("importsource", "in", allImportSourceSet));
      if (CollectionUtils.isNotEmpty(selectIdList)) {
        filter.and(new QFilter("id", "in", selectIdList));
      }
      // Only id and target entity are read here, for grouping. The full rows are loaded page by
      // page later.
      List<DynamicObject> entityDynList = fileImportCacheTEntityService.queryOriginalList(
        "id,tarentitynum", new QFilter[] {filter});
      if (CollectionUtils.isEmpty(entityDynList)) {
        throw new HDTCBizException(FileImportTipsEnum.MIGRATION_NO_DATA_ERROR.getInfo());
      }
      Map<String, List<DynamicObject>> entityGroupDynMap = entityDynList.stream()
          .collect(Collectors.groupingBy(dyn -> dyn.getString("tarentitynum")));

      // handle each target entity page by page
      Integer importBatchSize = FileImportCommonService.getInstance().getFileImportHetBatchSize();
      for (Map.Entry<String, List<DynamicObject>> entry : entityGroupDynMap.entrySet()) {
        List<DynamicObject> dynList = entry.getValue();
        if (CollectionUtils.isEmpty(dynList)){
          LOG.info("migrationAllSourceFile,dynList,is,empty.");
          continue;
        }
        long entityStartTime = System.currentTimeMillis();
        LOG.info("migrationAllSourceFile,entityNumber={},dynList={}", entry.getKey(), dynList.size());
        List<DynamicObject> singleEntityDynList = entry.getValue();
        List<Long> pkIdList = singleEntityDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pkIdList)) {
          LOG.info("migrationAllSourceFile,pkIdList,is,empty.");
          continue;
        }
        // Ceiling division. For example, 2500 ids with a batch size of 1000 give 3 pages: 0–1000,
        // 1000–2000 and 2000–2500.
        int totalPages = (pkIdList.size() + importBatchSize - 1) / importBatchSize;
        for (int i = 0; i < totalPages; i++) {
          LOG.info("migrationAllSourceFile,entityNumber={},pkIdList.size={},totalPages={},curPage={}",
              entry.getKey(), pkIdList.size(), totalPages, i);
          int fromIndex = i * importBatchSize;
          int toIndex = Math.min(fromIndex + importBatchSize, pkIdList.size());
          List<Long> subList = pkIdList.subList(fromIndex, toIndex);
          // The original status filter is applied again together with the page's ids, so rows that
          // have changed status since grouping are skipped.
          handleEntityFileTask(entry.getKey(),filter, subList);
        }
        LOG.info("migrationAllSourceFile,entityNumber={},dynList={},cost={}ms", entry.getKey(), dynList.size(),
            System.currentTimeMillis() - entityStartTime);
      }
    } catch (Exception exception) {
      // Any failure ends the whole migration and is rethrown with its message only. Pages already
      // handled keep their saved tasks and migration rows.
      LOG.error("migrationAllSourceFile,is,err.", exception);
      throw new HDTCBizException(exception.getMessage());
    }

    LOG.info("migrationAllSourceFile,is,end.cost={}ms", System.currentTimeMillis() - startTime);
  }

  /**
   * Rolls back migrated files: one DELETE task per import task of the chosen rows, saved with the
   * rows under its new main task id, then its job started.
   *
   * @param selectIdList selected migration data ids, each of a row that succeeded
   */
  @Override
  public void rollbackMigrationSourceFile(List<Object> selectIdList) {
    DynamicObject[] migrationDynArr = CollectionUtils.isEmpty(selectIdList) ? new DynamicObject[0]
        : fileImportCacheTEntityService.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", selectIdList)});
    if (ObjectUtils.isEmpty(migrationDynArr)) {
      throw new HDTCBizException(FileImportTipsEnum.MIGRATION_NO_DEL_DATA_ERROR.getInfo());
    }
    List<String> unSuccessFileNameList = Arrays.stream(migrationDynArr).filter(dyn -> !StringUtils.equals(dyn.getString("dealstatus"),
        FileImportSubTaskDealStatusEnum.SUCCESS.getStatus())).map(dyn -> dyn.getString("filename")).collect(Collectors.toList());
    if (CollectionUtils.isNotEmpty(unSuccessFileNameList)) {
      throw new HDTCBizException(MessageFormat.format(FileImportTipsEnum.MIGRATION_DELETE_DATA_SELECT_ERROR.getInfo(), unSuccessFileNameList));
    }
    Date nowDateTime = DateTimeUtils.getNowDateTime();
    for (List<DynamicObject> taskMigrationDynList : Arrays.stream(migrationDynArr)
        .collect(Collectors.groupingBy(dyn -> dyn.getLong("maintaskid"))).values()) {
      DynamicObject oldTaskDyn = fileImportTaskEntityService.loadDynamicObjectArray(
          new QFilter[] {new QFilter("id", "=", taskMigrationDynList.get(0).getLong("maintaskid"))})[0];
      FileImportCommonUtils.setMigrationDynMainTaskId(taskMigrationDynList, DB.genGlobalLongIds(1)[0]);
      DynamicObject delTaskDyn = fileImportMigrationDomainService.buildDelTaskDyn(fileImportConfigDomainService.getConfigBoById(
          oldTaskDyn.getLong("config.id")), taskMigrationDynList, nowDateTime, oldTaskDyn);
      fileImportTaskEntityService.save(delTaskDyn);
      fileImportCacheTEntityService.save(taskMigrationDynList.toArray(new DynamicObject[0]));
      genExecuteTask(delTaskDyn);
    }
  }

  /**
   * Validates one page of migration data, creates the tasks and starts them.
   *
   * @param entityNumber target entity number
   * @param filter migration data filter
   * @param pkIdList migration data ids of this page
   */
  private void handleEntityFileTask(String entityNumber, QFilter filter, List<Long> pkIdList) {
    LOG.info("handleEntityFileTask,entityNumber={},pkIdList={}", entityNumber, pkIdList.size());
    long startTime = System.currentTimeMillis();
    QFilter idFilter = new QFilter("id", "in", pkIdList);
    // Loads the full rows of this page, with the status filter still applied.
    DynamicObject[] migrationAllSourceDynArr =
      fileImportCacheTEntityService.loadDynamicObjectArray(new QFilter[] {filter,idFilter});
    if (ObjectUtils.isEmpty(migrationAllSourceDynArr)){
      // An empty page throws, and that stops the remaining pages and entities in
      // migrationAllSourceFile.
      throw new HDTCBizException(FileImportTipsEnum.MIGRATION_NO_DATA_ERROR.getInfo());
    }

    Map<Long, FileImportMigrationValidResultBean> validFailSbMap = new HashMap<>(16);
    // Rows without a file entity number are left out of the task groups, but they still pass
    // through batchSaveMigrationDyn.
    Map<String, List<DynamicObject>> entityMigrationGroupMap = Arrays.stream(migrationAllSourceDynArr)
        .filter(dyn -> StringUtils.isNotEmpty(dyn.getString("fileentity.number")))
        .collect(Collectors.groupingBy(dyn -> dyn.getString("fileentity.number")));
    // Maps each sub scene configuration id to its first migration row.
    Map<Long, DynamicObject> subConfVsMigrationDynMap = Arrays.stream(migrationAllSourceDynArr)
        .collect(Collectors.toMap(dyn -> dyn.getLong("subsceneconf.id"), dyn -> dyn, (key1, key2) -> key1));

    List<FileImportConfigBo> fileImportConfigBoList = fileImportConfigDomainService.getConfigInfoBoByIdSet(Arrays.stream(
        migrationAllSourceDynArr).map(dyn -> dyn.getLong("scececonf.id")).collect(Collectors.toSet()));
    // Configurations are looked up by main entity number. If two share an entity, the first is
    // kept.
    Map<String, FileImportConfigBo> entityConfMap =
        fileImportConfigBoList.stream().collect(
            Collectors.toMap(FileImportConfigBo::getMainEntityNumber, bo -> bo,(key1,key2) -> key1));
    LOG.info("handleEntityFileTask,entityNumber={},pkIdList={},fileImportConfigBoList.size={}", entityNumber, pkIdList.size(),
        fileImportConfigBoList.size());
    // Validation records failures into validFailSbMap, keyed by migration row id.
    // batchSaveMigrationDyn reads that map.
    Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap =
        fileImportConfigDomainService.validFileImportPreviewResult(entityMigrationGroupMap, subConfVsMigrationDynMap,
            fileImportConfigBoList, validFailSbMap);
    LOG.info("migrationAllSourceFile,valid,is,end.cost={}ms", System.currentTimeMillis() - startTime);

    // Tasks are saved before the migration rows are updated and before any job starts.
    DynamicObject[] taskArr =
        saveBeforeStartup(entityMigrationGroupMap, entityConfMap, fileImportPreviewResultBoMap);
    if (!ObjectUtils.isEmpty(taskArr)) {
      LOG.info("migrationAllSourceFile,taskArr.length={},",taskArr.length);
    }
    batchSaveMigrationDyn(migrationAllSourceDynArr, validFailSbMap);
    // Returns without waiting. The jobs are created later on a background thread.
    asyncGenExecuteTask(taskArr);
  }

  /**
   * Marks the valid migration data as executing and saves it in batches.
   *
   * @param migrationAllSourceDynArr migration data
   * @param validFailSbMap key: migration data id, value: validation failure
   */
  private void batchSaveMigrationDyn(DynamicObject[] migrationAllSourceDynArr,
      Map<Long, FileImportMigrationValidResultBean> validFailSbMap) {
    if (ObjectUtils.isEmpty(migrationAllSourceDynArr)) {
      return;
    }
    Integer batchSize = FileImportCommonService.getInstance().getFileImportBatchSize();
    // The configured batch size is halved. For example, 500 becomes 250, so 600 rows are saved in
    // 3 batches.
    batchSize = batchSize / 2;
    List<DynamicObject> migrationDynList = Arrays.stream(migrationAllSourceDynArr).collect(Collectors.toList());
    int totalPages = (migrationDynList.size() + batchSize - 1) / batchSize;
    for (int i = 0; i < totalPages; i++) {
      int fromIndex = i * batchSize;
      int toIndex = Math.min(fromIndex + batchSize, migrationDynList.size());
      List<DynamicObject> batchMigrationDynList = migrationDynList.subList(fromIndex, toIndex);
      for (DynamicObject migrationDyn : batchMigrationDynList) {
        // Rows that failed validation keep their status. Every row in the batch, failed or not, is
        // still saved.
        if (validFailSbMap.containsKey(migrationDyn.getLong("id"))){
          continue;
        }
        migrationDyn.set("dealstatus",FileImportMeditopeStatusEnum.EXECUTING.getStatus());
      }
      fileImportCacheTEntityService.save(batchMigrationDynList.toArray(new DynamicObject[0]));
    }
  }

  /**
   * Creates the execution jobs of the tasks in a single background thread.
   *
   * @param taskArr tasks
   */
  private void asyncGenExecuteTask(DynamicObject[] taskArr) {
    if (ObjectUtils.isEmpty(taskArr)) {
      return;
    }
    // A single thread creates the jobs one after another in array order. An exception from one
    // task stops the jobs for the tasks after it.
    ThreadPool threadPool = ExecutorFactory.getSingleThreadPool();
    threadPool.execute(() -> {
      for (DynamicObject taskDyn : taskArr) {
        genExecuteTask(taskDyn);
      }
    });
  }

  /**
   * Builds and saves one task per target entity before the jobs are started.
   *
   * @param entityMigrationGroupMap migration data by target entity
   * @param entityConfMap configuration by main entity
   * @param fileImportPreviewResultBoMap validation results
   */
  private DynamicObject[] saveBeforeStartup(Map<String, List<DynamicObject>> entityMigrationGroupMap,
      Map<String, FileImportConfigBo> entityConfMap, Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap) {
    List<DynamicObject> taskDynList = new ArrayList<>(10);
    // One global id is allocated per entity group and handed out in map iteration order.
    long[] taskIdArr = DB.genGlobalLongIds(entityMigrationGroupMap.size());
    int i = 0;
    LOG.info("saveBeforeStartup,is,start.");
    long startTime = System.currentTimeMillis();
    for (Map.Entry<String, List<DynamicObject>> entityMigrationEntry : entityMigrationGroupMap.entrySet()) {
      String entityNumber = entityMigrationEntry.getKey();
      List<DynamicObject> entityFileDynList = entityMigrationEntry.getValue();
      // The main task id is set on the group's migration rows even when the group ends up with no
      // task.
      FileImportCommonUtils.setMigrationDynMainTaskId(entityFileDynList, taskIdArr[i++]);
      // The configuration may be absent for an entity. It is passed on as found.
      FileImportConfigBo fileImportConfigBo = entityConfMap.get(entityNumber);
      DynamicObject taskDyn =
          fileImportMigrationDomainService.buildTaskDyn(fileImportConfigBo, entityFileDynList,
              FileImportCommonUtils.getFileImportPreviewResultBo(fileImportConfigBo, fileImportPreviewResultBoMap));
      // A task without sub task entries is neither saved nor started.
      if (taskDyn == null || CollectionUtils.isEmpty(taskDyn.getDynamicObjectCollection("successentryentity"))) {
        continue;
      }
      saveEntityTaskDyn(taskDynList, taskDyn);
    }
    LOG.info("saveBeforeStartup,is,end,entityNumSet={},cost={}ms", entityMigrationGroupMap.keySet(),
      System.currentTimeMillis() - startTime);
    return taskDynList.toArray(new DynamicObject[0]);
  }

  private void saveEntityTaskDyn(List<DynamicObject> taskDynList, DynamicObject taskDyn) {
    // Collects the object returned by save, so the task ids come from the saved records.
    taskDynList.add((DynamicObject)fileImportTaskEntityService.save(taskDyn));
  }


}
