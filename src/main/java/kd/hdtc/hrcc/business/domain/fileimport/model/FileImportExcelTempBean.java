/*
 * One data row of the mapping Excel sheet of an upload: the sub-scene identifier, the zip and the
 * file in it, the 1-based row number, the configuration it was read for, whether the row names no
 * file inside a zip, and the values of the other columns keyed by their column code (the key
 * fields' full numbers). The zip name may be given with or without ".zip".
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 映射表Excel中的一行数据
 */
public class FileImportExcelTempBean implements Serializable {

    private static final long serialVersionUID = 8154013993573000375L;

    /**
     * 子场景唯一标识
     */
    private String subSceneNum;

    /**
     * 压缩包名称
     */
    private String zipFileName;

    /**
     * 文件名称
     */
    private String fileName;

    /**
     * 行号
     */
    private int rowNum;

    /**
     * 场景编码
     */
    private String sceneNumber;

    /**
     * 场景名称
     */
    private String sceneName;

    /**
     * 文件是否不在压缩包中
     */
    private Boolean notInZip = Boolean.FALSE;

    /**
     * 其余列的值：列编码 -> 值
     */
    private LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>(16);

    public FileImportExcelTempBean() {
    }

    public FileImportExcelTempBean(String subSceneNum, String zipFileName, String fileName) {
        this.subSceneNum = subSceneNum;
        this.zipFileName = zipFileName;
        this.fileName = fileName;
    }

    /**
     * True when a zip name is given without the ".zip" ending, so callers append it.
     */
    public Boolean getZipFileNotSuffix() {
        return zipFileName != null && !zipFileName.isEmpty() && !zipFileName.endsWith(".zip");
    }

    public String getSubSceneNum() {
        return subSceneNum;
    }

    public void setSubSceneNum(String subSceneNum) {
        this.subSceneNum = subSceneNum;
    }

    public String getZipFileName() {
        return zipFileName;
    }

    public void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public Boolean getNotInZip() {
        return notInZip;
    }

    public void setNotInZip(Boolean notInZip) {
        this.notInZip = notInZip;
    }

    public LinkedHashMap<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(LinkedHashMap<String, Object> dataMap) {
        this.dataMap = dataMap;
    }
}
