/*
 * One file-import task as the task list and the task detail show it: its ids, number, name and
 * configuration, the schedule task id, status and type with their display names, who created it
 * and when, its business domain, whether and how many files failed, how many succeeded, the
 * progress in percent and the failure reason.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 文件导入任务信息
 */
public class FileImportTaskBean implements Serializable {

    /**
     * Fixed serial version id for this Serializable bean; changing it makes instances serialized
     * under the old id fail to deserialize.
     */
    private static final long serialVersionUID = -3119547361650419316L;

    /**
     * 任务id
     */
    private Long id;

    /**
     * 任务id（字符串）
     */
    private String idStr;

    private String taskName;

    private String taskNumber;

    private String configName;

    /**
     * 调度任务id
     */
    private String taskId;

    /**
     * Status code: FileImportTaskData.initEnumField looks it up with
     * FileImportTaskDealStatusEnum.getByStatus to fill taskStatusName, and a code the enum does
     * not know leaves the name unset.
     */
    private String taskStatus;

    /**
     * Display name of the status; when it is already non-empty, initEnumField keeps it instead of
     * deriving it from the code.
     */
    private String taskStatusName;

    private Date modifyTime;

    private Date createTime;

    private String creatorName;

    /**
     * 业务领域
     */
    private String business;

    private String taskType;

    /**
     * 是否有失败数据（显示文本）
     */
    private String hasFailData;

    /**
     * Count of failed files, set apart from hasFailData: nothing in this bean keeps the two in
     * step, so a caller setting one must set the other itself.
     */
    private int failNum;

    /**
     * 完成进度（0-100）
     */
    private int taskProcess;

    /**
     * Held as a long while failNum is an int, so the two counts do not share a range.
     */
    private long successNum;

    private String failureReason;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdStr() {
        return idStr;
    }

    /**
     * Set apart from setId: neither setter derives one form of the id from the other, so callers
     * fill both.
     */
    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    /**
     * Changing the status after the name was filled does not refresh taskStatusName, since
     * initEnumField only fills a name that is still empty.
     */
    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getTaskStatusName() {
        return taskStatusName;
    }

    public void setTaskStatusName(String taskStatusName) {
        this.taskStatusName = taskStatusName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getHasFailData() {
        return hasFailData;
    }

    public void setHasFailData(String hasFailData) {
        this.hasFailData = hasFailData;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public int getTaskProcess() {
        return taskProcess;
    }

    /**
     * Stores the percentage as given, with no clamping to 0-100 here.
     */
    public void setTaskProcess(int taskProcess) {
        this.taskProcess = taskProcess;
    }

    public long getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(long successNum) {
        this.successNum = successNum;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
