/*
 * Where the zip of one sub-task lives: the zip name, the configuration number and task id that
 * name its local unpack folder, the zip's url and the local path of the unpacked file.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 压缩包解压信息
 */
public class FileImportUnZipBean {

    private final String zipName;

    private final String sceneNumber;

    private final Object taskId;

    private String zipUrl;

    private String tmpFileUrl;

    public FileImportUnZipBean(String zipName, String sceneNumber, Object taskId) {
        this.zipName = zipName;
        this.sceneNumber = sceneNumber;
        this.taskId = taskId;
    }

    public String getZipName() {
        return zipName;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public Object getTaskId() {
        return taskId;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getTmpFileUrl() {
        return tmpFileUrl;
    }

    public void setTmpFileUrl(String tmpFileUrl) {
        this.tmpFileUrl = tmpFileUrl;
    }
}
