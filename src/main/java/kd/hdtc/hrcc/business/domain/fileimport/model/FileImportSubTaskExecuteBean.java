/*
 * The input of one run of a field-type deal service: the sub-tasks of one file field within one
 * page, the configuration, the business records they point at, the attachment records found for
 * them, and the file information built for those sub-tasks.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 子任务执行参数
 */
public class FileImportSubTaskExecuteBean {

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
    private final List<DynamicObject> bizDataList;

    /**
     * 附件表数据
     */
    private final List<DynamicObject> bizAttachmentList;

    /**
     * 文件字段信息
     */
    private List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList = new ArrayList<>(10);

    public FileImportSubTaskExecuteBean(List<DynamicObject> subTaskList, FileImportConfigBo fileImportConfigBo,
                                        List<DynamicObject> bizDataList, List<DynamicObject> bizAttachmentList) {
        this.subTaskList = subTaskList;
        this.fileImportConfigBo = fileImportConfigBo;
        this.bizDataList = bizDataList;
        this.bizAttachmentList = bizAttachmentList;
    }

    public List<DynamicObject> getSubTaskList() {
        return subTaskList;
    }

    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    public List<DynamicObject> getBizDataList() {
        return bizDataList;
    }

    public List<DynamicObject> getBizAttachmentList() {
        return bizAttachmentList;
    }

    public List<FileImportFileFieldInfoBo> getFileImportFileFieldInfoBoList() {
        return fileImportFileFieldInfoBoList;
    }

    public void setFileImportFileFieldInfoBoList(List<FileImportFileFieldInfoBo> fileImportFileFieldInfoBoList) {
        this.fileImportFileFieldInfoBoList = fileImportFileFieldInfoBoList;
    }
}
