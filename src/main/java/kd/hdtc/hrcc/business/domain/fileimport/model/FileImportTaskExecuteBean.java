/*
 * The input of one page of a running task: its sub-tasks, the configuration, the business records
 * they point at (keyed by record id, or record id and entry id joined) and the file information of
 * the page. The file information starts as an empty list, since a page may have none.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务分页执行参数
 */
public class FileImportTaskExecuteBean {

    /**
     * 子任务
     */
    private final List<DynamicObject> subTaskList;

    /**
     * 导入配置
     */
    private final FileImportConfigBo fileImportConfigBo;

    /**
     * 业务数据
     */
    private Map<Object, DynamicObject> bizDataDynMap;

    /**
     * 文件字段信息
     */
    private List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList = new ArrayList<>(10);

    public FileImportTaskExecuteBean(List<DynamicObject> subTaskList, FileImportConfigBo fileImportConfigBo,
                                     Map<Object, DynamicObject> bizDataDynMap) {
        this.subTaskList = subTaskList;
        this.fileImportConfigBo = fileImportConfigBo;
        this.bizDataDynMap = bizDataDynMap;
    }

    public List<DynamicObject> getSubTaskList() {
        return subTaskList;
    }

    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    public Map<Object, DynamicObject> getBizDataDynMap() {
        return bizDataDynMap;
    }

    public void setBizDataDynMap(Map<Object, DynamicObject> bizDataDynMap) {
        this.bizDataDynMap = bizDataDynMap;
    }

    public List<FileImportFileFieldInfoBo> getFileImportFileFieldInfoBoList() {
        return fileImportFileFieldInfoBoList;
    }

    public void setFileImportFileFieldInfoBoList(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        this.fileImportFileFieldInfoBoList = fileImportFileFieldInfoBoList;
    }
}
