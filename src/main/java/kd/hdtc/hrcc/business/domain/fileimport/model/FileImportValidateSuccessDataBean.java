/*
 * Describes one attachment that passed preview validation, ready for the import step: its zip,
 * URLs, names, row number, size, uid, scene id, the matched fields and the sub-scene settings.
 * FileImportPreviewResultBo fills it from a FileInfo and that file's validation result. Beyond
 * plain storage, its only behavior is that the uid getter creates a uid when none was given.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hdtc.hrdbs.common.util.StringUtils;

public class FileImportValidateSuccessDataBean implements Serializable {

    private static final long serialVersionUID = -3579882235563750786L;
    /**
     * Filled from the import config's id, not from the sub-scene.
     */
    private Long sceneId;

    /**
     * 附件所在的zip名称
     */
    private String zipName;
    /**
     * zip包附件上传地址
     */
    private String zipUrl;
    /**
     * 说明：单附件上传临时地址
     */
    private String temUrl;
    /**
     * 附件名称
     */
    private String fileName;
    /**
     * zip中包含的原始附件名
     */
    private String sourceFileName;
    /**
     * 同名数量
     */
    private int sameSize;

    /**
     * Starts empty, and the preview result replaces it with the per-file result's own list.
     */
    private List<FileImportFieldBo> fileImportFieldBoList = new ArrayList<>(10);

    /**
     * 当前的附件对应的子方案信息
     */
    private FileImportSubSceneBo fileImportSubSceneBo;

    /**
     * 行号
     */
    private Integer rowNum = 0;

    /**
     * 该附件的uid
     */
    private String fileUid;

    /**
     * 文件大小
     */
    private Long size = 0L;


    public String getTemUrl() {
        return temUrl;
    }

    public void setTemUrl(String temUrl) {
        this.temUrl = temUrl;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public void setSceneId(Long sceneId) {
        this.sceneId = sceneId;
    }

    public String getZipName() {
        return zipName;
    }

    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<FileImportFieldBo> getFileImportFieldBoList() {
        return fileImportFieldBoList;
    }

    public void setFileImportFieldBoList(List<FileImportFieldBo> fileImportFieldBoList) {
        this.fileImportFieldBoList = fileImportFieldBoList;
    }

    public FileImportSubSceneBo getFileImportSubSceneBo() {
        return fileImportSubSceneBo;
    }

    public void setFileImportSubSceneBo(FileImportSubSceneBo fileImportSubSceneBo) {
        this.fileImportSubSceneBo = fileImportSubSceneBo;
    }

    /**
     * Zero unless the per-file result reported same-name files.
     */
    public int getSameSize() {
        return sameSize;
    }

    public void setSameSize(int sameSize) {
        this.sameSize = sameSize;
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
     * Lazy: when the stored uid is empty, a new one from AttachmentServiceHelper.generateUid is
     * kept in the field, so repeated calls return the same value. Reading therefore changes the
     * object's state, and setting an empty uid only defers generation to the next read.
     */
    public String getFileUid() {
        if (StringUtils.isEmpty(this.fileUid)) {
            this.fileUid = AttachmentServiceHelper.generateUid();
        }
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }

    /**
     * Defaults to 0L; the preview result overwrites it with the FileInfo size, which itself starts
     * at 0L.
     */
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }
}
