/*
 * One file handed to a customer's IFileMigrationService when the files of a migration source are
 * carried over: its name, the id (path or url) it has in the source, the uid that identifies it
 * in this import, its size and who uploaded it when. The service returns a FileInfo per file with
 * the same uid and the id the file got in the file service.
 */
package kd.sdk.hdtc.hrcc.fileimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 迁移文件信息
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 3861504224829915062L;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 文件id：传入时为源文件地址，返回时为上传后的文件地址
     */
    private String fileId;

    /**
     * 文件唯一标识
     */
    private String fileUid;

    /**
     * 文件大小
     */
    private Long size;

    /**
     * 创建人id
     */
    private Long createMen;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 创建人名称
     */
    private String createName;

    public FileInfo() {
    }

    public FileInfo(String fileName, String fileId, String fileUid, Long size) {
        this.fileName = fileName;
        this.fileId = fileId;
        this.fileUid = fileUid;
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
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

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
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
}
