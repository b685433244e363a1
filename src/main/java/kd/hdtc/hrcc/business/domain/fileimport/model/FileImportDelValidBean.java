/*
 * The outcome of checking, before a delete task un-binds it, that one bound file still exists:
 * which record, file, entity and field it concerns, the file name, and a failure message with
 * success false when the file is gone. Success starts true.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 删除文件校验结果
 */
public class FileImportDelValidBean implements Serializable {

    private static final long serialVersionUID = -6205731473312384158L;

    private Object dataPkId;

    private String fileId;

    private String entityNumber;

    private String fieldNumber;

    private String fileName;

    private String errMsg;

    private Boolean success = Boolean.TRUE;

    public FileImportDelValidBean(Object dataPkId, String fileId, String entityNumber, String fieldNumber) {
        this.dataPkId = dataPkId;
        this.fileId = fileId;
        this.entityNumber = entityNumber;
        this.fieldNumber = fieldNumber;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
