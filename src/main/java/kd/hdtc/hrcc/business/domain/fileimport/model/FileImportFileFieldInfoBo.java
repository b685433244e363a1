/*
 * Carries one attachment field's import request: the scene, entity, business record and field it
 * targets, plus the files to attach to it. Each file is a FileInfo that records the zip it came
 * from, its temporary and zip URLs, size, row count and creation details. The preview result later
 * reads these entries by zip name and file name to build its success and fail rows. The outer
 * object and every FileInfo are mutable beans, and the getters return the held list and objects
 * themselves.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 * 文件导入字段数据承载bo
 *
 */
public class FileImportFileFieldInfoBo implements Serializable {

    private static final long serialVersionUID = 4448695625936739502L;


    /**
     * 场景编码
     */
    private String sceneNumber;
    /**
     * 业务模型标识
     */
    private String appId;
    /**
     * 对应实体标识
     */
    private String entityNumber;

    /**
     * 业务主数据的数据id
     */
    private Object dataPkId;

    /**
     * 分录导入导入对应的IDvalue
     */
    private String entryPkId;

    /**
     * 字段编号
     */
    private String filedNumber;


    /**
     * 是否为子方案单文件更新
     */
    private Boolean singleDelFile = Boolean.FALSE;

    /**
     * 该字段是否开启同名支持
     */
    private Boolean isSupportSame;

    /**
     * 本次的任务类型，默认为导入
     */
    private String taskType = FileImportTaskTypeEnum.IMPORT.getType();

    /**
     * 选填场景id
     */
    private Long subSceneId;

    /**
     * 导入来源
     */
    private String importSource;

    /**
     * 附件列表
     */
    private List<FileInfo> fileInfoList = new ArrayList<>(10);

    /**
     * Leaves every field at its declared default: singleDelFile is FALSE, taskType is the IMPORT
     * type, fileInfoList is an empty list, and isSupportSame, subSceneId, entryPkId and the rest
     * are null.
     */
    public FileImportFileFieldInfoBo() {
    }

    /**
     * Sets only the scene, app, entity, record id and sub-scene id. filedNumber, entryPkId and
     * importSource stay null and the other fields keep their declared defaults, so callers set
     * those afterwards.
     */
    public FileImportFileFieldInfoBo(String sceneNumber, String appId, String entityNumber, Object dataPkId, Long subSceneId) {
        this.sceneNumber = sceneNumber;
        this.appId = appId;
        this.entityNumber = entityNumber;
        this.dataPkId = dataPkId;
        this.subSceneId = subSceneId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    /**
     * Returns the held list itself, so adding FileInfo entries through it changes this object; the
     * 10 given to ArrayList is only its initial capacity, and the list starts empty.
     */
    public List<FileInfo> getFileInfoList() {
        return fileInfoList;
    }

    /**
     * Replaces the list reference outright; passing null makes later getters return null instead
     * of the default empty list.
     */
    public void setFileInfoList(List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }


    /**
     * 附件信息，记录附件所在的zip
     */
    public static class FileInfo implements Serializable {
        /**
         * FileInfo describes one attachment; its zip name and file name together form the key that
         * the preview result uses to find the file's validation result and sub-scene.
         */
        private static final long serialVersionUID = -6849310949211800248L;

        /**
         * 该附件所在的zip
         */
        private String zipName;

        /**
         * 临时文件URL
         */
        private String temUrl;

        /**
         * 附件所在的zipUrl
         */
        private String zipUrl;

        /**
         * 文件名称
         */
        private String fileName;

        /**
         * Kept apart from fileName and copied unchanged into both the success and the fail rows
         * that the preview result builds.
         */
        private String sourceFileName;

        /**
         * 文件大小
         */
        private Long size = 0L;

        /**
         * 文件类型
         */
        private String format;

        /**
         * 文件行数
         */
        private Integer rowNum = 0;

        /**
         * 表示该附件是在zip中的，还是上传的附件
         */
        private Boolean isExistInZip = Boolean.TRUE;

        /**
         * 当前的附件所对应的子场景标识
         */
        private String subSceneNum;

        /**
         * 本zip包对应的附件id
         */
        private String fileId;

        /**
         * 本zip包内部的uid
         */
        private String fileUid;

        /**
         * 子任务处理id
         */
        private Object subTaskId;

        /**
         * 创建人
         */
        private Long createMen;

        /**
         * 创建时间
         */
        private Date createTime;

        /**
         * 创建人
         */
        private String createName;

        /**
         * 文件描述
         */
        private String desc;


        /**
         * 分录导入使用的PkId
         */
        private String entryPkId = "";


        /**
         * Leaves format null, size 0, rowNum 0, isExistInZip TRUE and entryPkId an empty string;
         * nothing is derived from a name here.
         */
        public FileInfo() {

        }


        /**
         * Derives format from the file name once, at construction.
         */
        public FileInfo(String zipName, String fileName) {
            this.zipName = zipName;
            this.fileName = fileName;
            // format is computed only here; setFileName does not recompute it, so a renamed
            // FileInfo keeps the old suffix unless setFormat is also called.
            this.format = getFormat(fileName);
        }

        private String getFormat(String fileName) {
            // Suffix extraction is left to FileUtils.getFileSuffix, and its result is stored
            // without any change of case.
            return FileUtils.getFileSuffix(fileName);
        }

        public String getTemUrl() {
            return temUrl;
        }

        public void setTemUrl(String temUrl) {
            this.temUrl = temUrl;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public Long getSize() {
            return size;
        }

        public void setSize(Long size) {
            this.size = size;
        }

        public String getZipName() {
            return zipName;
        }

        public void setZipName(String zipName) {
            this.zipName = zipName;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getSourceFileName() {
            return sourceFileName;
        }

        public void setSourceFileName(String sourceFileName) {
            this.sourceFileName = sourceFileName;
        }

        public Integer getRowNum() {
            return rowNum;
        }

        public void setRowNum(Integer rowNum) {
            this.rowNum = rowNum;
        }

        /**
         * Defaults to TRUE, so a FileInfo counts as coming from a zip unless a caller marks it as
         * a separately uploaded file with setExistInZip(false).
         */
        public Boolean getExistInZip() {
            return isExistInZip;
        }

        public void setExistInZip(Boolean existInZip) {
            isExistInZip = existInZip;
        }

        public String getSubSceneNum() {
            return subSceneNum;
        }

        public void setSubSceneNum(String subSceneNum) {
            this.subSceneNum = subSceneNum;
        }

        public String getFileId() {
            return fileId;
        }

        public void setFileId(String fileId) {
            this.fileId = fileId;
        }

        public String getFileUid() {
            return fileUid;
        }

        public void setFileUid(String fileUid) {
            this.fileUid = fileUid;
        }

        public String getZipUrl() {
            return zipUrl;
        }

        public void setZipUrl(String zipUrl) {
            this.zipUrl = zipUrl;
        }

        public Object getSubTaskId() {
            return subTaskId;
        }

        public void setSubTaskId(Object subTaskId) {
            this.subTaskId = subTaskId;
        }

        public Long getCreateMen() {
            return createMen;
        }

        public void setCreateMen(Long createMen) {
            this.createMen = createMen;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }

        public String getCreateName() {
            return createName;
        }

        public void setCreateName(String createName) {
            this.createName = createName;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        /**
         * Unlike the outer entryPkId, which starts null, this one starts as an empty string, so it
         * is null only if null is set explicitly.
         */
        public String getEntryPkId() {
            return entryPkId;
        }

        public void setEntryPkId(String entryPkId) {
            this.entryPkId = entryPkId;
        }
    }

    /**
     * Held as Object, so the record id keeps whatever concrete type the caller stored; no
     * conversion happens here.
     */
    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    /**
     * Starts as FALSE rather than null, so unboxing it into a boolean does not throw unless null
     * has been set explicitly.
     */
    public Boolean getSingleDelFile() {
        return singleDelFile;
    }

    public void setSingleDelFile(Boolean singleDelFile) {
        this.singleDelFile = singleDelFile;
    }

    /**
     * Has no default, so it returns null until setSupportSame is called; unboxing that null into a
     * boolean throws NullPointerException.
     */
    public Boolean getSupportSame() {
        return isSupportSame;
    }

    public void setSupportSame(Boolean supportSame) {
        isSupportSame = supportSame;
    }

    /**
     * Starts as the IMPORT type from FileImportTaskTypeEnum; callers override it for other kinds
     * of task.
     */
    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getSubSceneId() {
        return subSceneId;
    }

    public void setSubSceneId(Long subSceneId) {
        this.subSceneId = subSceneId;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public String getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(String entryPkId) {
        this.entryPkId = entryPkId;
    }
}
