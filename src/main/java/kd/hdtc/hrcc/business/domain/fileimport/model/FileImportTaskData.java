/*
 * One page of the file-import task list: the paging asked for, the total number of tasks that
 * match and the tasks of the page. initEnumField gives every task that still lacks one the display
 * name of its status.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 文件导入任务分页数据
 */
public class FileImportTaskData implements Serializable {

    private static final long serialVersionUID = 4473528187126617352L;

    private int pageSize;

    private int pageIndex;

    private int total;

    private List<FileImportTaskBean> taskList = new ArrayList<>(10);

    /**
     * Fills the status display name of every task that has a known status code and no name yet.
     */
    public void initEnumField() {
        if (taskList == null) {
            return;
        }
        for (FileImportTaskBean taskBean : taskList) {
            if (StringUtils.isNotEmpty(taskBean.getTaskStatusName())) {
                continue;
            }
            FileImportTaskDealStatusEnum statusEnum = FileImportTaskDealStatusEnum.getByStatus(taskBean.getTaskStatus());
            if (statusEnum != null) {
                taskBean.setTaskStatusName(statusEnum.getName());
            }
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<FileImportTaskBean> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<FileImportTaskBean> taskList) {
        this.taskList = taskList;
    }
}
