/*
 * One file that failed the checks of an upload or migration batch: where it came from (zip, file
 * and original file name, Excel row, uid) and all its failure messages in one text. The task turns
 * each into a fail entry and migration turns it into the cache row's error message.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 校验失败的文件信息
 */
public class FileImportValidateFailDataBean implements Serializable {

    private static final long serialVersionUID = 2213370851309947712L;

    /**
     * 所在压缩包名称
     */
    private String zipName;

    /**
     * 文件名称（组合后的名称）
     */
    private String fileName;

    /**
     * 原始文件名称
     */
    private String sourceFileName;

    /**
     * 失败信息
     */
    private String failMsg;

    /**
     * 行号
     */
    private Integer rowNum = 0;

    /**
     * 文件唯一标识
     */
    private String fileUid;

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public Integer getRowNum() {
        return rowNum;
    }

    /**
     * A missing row number is kept as 0, so sorting by row never meets null.
     */
    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum == null ? 0 : rowNum;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }
}
