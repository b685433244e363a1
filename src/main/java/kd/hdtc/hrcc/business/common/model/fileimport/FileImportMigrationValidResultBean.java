/*
 * The validation result of one migration cache row. It starts successful; every fail call marks
 * it failed and adds a message, and getMsg gives all messages, one per line, for the row's error
 * message. The checks also leave here what they resolved for the row: uploader, configuration,
 * sub-scene, target entity and field.
 */
package kd.hdtc.hrcc.business.common.model.fileimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 迁移数据校验结果
 */
public class FileImportMigrationValidResultBean implements Serializable {

    private static final long serialVersionUID = -7718224519913735268L;

    /**
     * 迁移数据id
     */
    private Long rowId;

    /**
     * 文件唯一标识
     */
    private String fileUid;

    /**
     * 是否校验成功
     */
    private Boolean success = Boolean.TRUE;

    /**
     * 校验失败信息
     */
    private final List<String> msgList = new ArrayList<>(10);

    private Long uploadAuthorId;

    private Long sceneConfId;

    private Long subSceneConf;

    private String tarFieldNum;

    private String tarEntityNum;

    private String fileEntityId;

    public FileImportMigrationValidResultBean(Long rowId) {
        this.rowId = rowId;
    }

    public FileImportMigrationValidResultBean(Long rowId, String fileUid) {
        this.rowId = rowId;
        this.fileUid = fileUid;
    }

    /**
     * Marks the row failed and records the message.
     */
    public void fail(String msg) {
        this.success = Boolean.FALSE;
        this.msgList.add(msg);
    }

    /**
     * All failure messages, one per line; empty when the row passed.
     */
    public String getMsg() {
        return String.join("\r\n", msgList);
    }

    public Long getRowId() {
        return rowId;
    }

    public String getFileUid() {
        return fileUid;
    }

    public Boolean getSuccess() {
        return success;
    }

    public Long getUploadAuthorId() {
        return uploadAuthorId;
    }

    public void setUploadAuthorId(Long uploadAuthorId) {
        this.uploadAuthorId = uploadAuthorId;
    }

    public Long getSceneConfId() {
        return sceneConfId;
    }

    public void setSceneConfId(Long sceneConfId) {
        this.sceneConfId = sceneConfId;
    }

    public Long getSubSceneConf() {
        return subSceneConf;
    }

    public void setSubSceneConf(Long subSceneConf) {
        this.subSceneConf = subSceneConf;
    }

    public String getTarFieldNum() {
        return tarFieldNum;
    }

    public void setTarFieldNum(String tarFieldNum) {
        this.tarFieldNum = tarFieldNum;
    }

    public String getTarEntityNum() {
        return tarEntityNum;
    }

    public void setTarEntityNum(String tarEntityNum) {
        this.tarEntityNum = tarEntityNum;
    }

    public String getFileEntityId() {
        return fileEntityId;
    }

    public void setFileEntityId(String fileEntityId) {
        this.fileEntityId = fileEntityId;
    }
}
