/*
 * One file uploaded to a file-import task: the mapping Excel sheet or a zip of files, with its
 * name and the url it can be downloaded from.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 文件导入任务上传的附件
 */
public class FileImportAttachmentInfo implements Serializable {

    private static final long serialVersionUID = -1870420637015472930L;

    /**
     * 附件名称
     */
    private String fileName;

    /**
     * 附件下载地址
     */
    private String fileUrl;

    public FileImportAttachmentInfo() {
    }

    public FileImportAttachmentInfo(String fileName, String fileUrl) {
        this.fileName = fileName;
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
