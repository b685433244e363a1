/*
 * The check result of one file of an upload or migration batch, keyed in the preview result by its
 * zip name and (composed) file name. It starts as SUCCESS; every buildFailMsg adds a message and
 * turns it to FAIL. The checks also record whether the file was found at all, the key values
 * parsed from its name, how many files of its sub-scene share its target, and the field values of
 * the one business record it matched.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;

/**
 * 单个文件的预览校验结果
 */
public class FileImportSingleFilePreviewResultBo implements Serializable {

    private static final long serialVersionUID = -4184375937712106852L;

    /**
     * 所在压缩包名称
     */
    private String zipName;

    /**
     * 文件名称（组合后的名称）
     */
    private String fileName;

    /**
     * 校验状态
     */
    private String previewStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();

    /**
     * 校验失败信息
     */
    private List<String> errorMsgList = new ArrayList<>(10);

    /**
     * 文件是否存在；FAIL表示不存在
     */
    private String fileExistStatus;

    /**
     * 从文件名解析出的关键字段值
     */
    private Map<String, String> keyFiledValue = new HashMap<>(16);

    /**
     * 同一目标数据的文件数量
     */
    private int sameSize;

    /**
     * 匹配到的业务数据字段值
     */
    private List<FileImportFieldBo> fileImportFieldBoList = new ArrayList<>(10);

    public FileImportSingleFilePreviewResultBo() {
    }

    public FileImportSingleFilePreviewResultBo(String zipName, String fileName) {
        this.zipName = zipName;
        this.fileName = fileName;
    }

    /**
     * Records one failure: the message is added and the file's status becomes FAIL.
     */
    public void buildFailMsg(String msg) {
        this.previewStatus = FileImportPreviewStatusEnum.FAIL.getStatus();
        this.errorMsgList.add(msg);
    }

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

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public List<String> getErrorMsgList() {
        return errorMsgList;
    }

    public void setErrorMsgList(List<String> errorMsgList) {
        this.errorMsgList = errorMsgList;
    }

    public String getFileExistStatus() {
        return fileExistStatus;
    }

    public void setFileExistStatus(String fileExistStatus) {
        this.fileExistStatus = fileExistStatus;
    }

    public Map<String, String> getKeyFiledValue() {
        return keyFiledValue;
    }

    public void setKeyFiledValue(Map<String, String> keyFiledValue) {
        this.keyFiledValue = keyFiledValue;
    }

    public int getSameSize() {
        return sameSize;
    }

    public void setSameSize(int sameSize) {
        this.sameSize = sameSize;
    }

    public List<FileImportFieldBo> getFileImportFieldBoList() {
        return fileImportFieldBoList;
    }

    public void setFileImportFieldBoList(List<FileImportFieldBo> fileImportFieldBoList) {
        this.fileImportFieldBoList = fileImportFieldBoList;
    }
}
