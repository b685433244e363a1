/*
 * Collects the outcome of previewing an attachment import: the files found, the import config,
 * per-file validation results and sub-scenes, an overall status, and the success and fail rows
 * derived from them. Per-file entries use keys that buildKey forms from the zip name, the
 * separator "@@@@@" and the file name, and getFieldInfoByFullName splits such a key back apart.
 * After validation fills validateResultMap, analysisSuccessDataBeanList and
 * analysisFailDataBeanList walk fileNameList, look up each file's result and write the rows into
 * the object passed in. The overall status starts as SUCCESS and changes only through
 * buildFailResult or setPreviewStatus.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hdtc.hrcc.common.enums.FileImportPreviewStatusEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;

/**
 * 文件导入的预览结果BO类
 *
 */
public class FileImportPreviewResultBo implements Serializable {

    private static final long serialVersionUID = 90041002549501063L;

    /**
     * 文件名称列表
     */
    private List<FileImportFileFieldInfoBo.FileInfo> fileNameList;

    /**
     * 导入类型bo
     */
    private FileImportConfigBo fileImportConfigBo;

    public FileImportPreviewResultBo() {
    }

    /**
     * Sets only the file list and the config; the maps, the row lists and the status keep their
     * defaults.
     */
    public FileImportPreviewResultBo(List<FileImportFileFieldInfoBo.FileInfo> fileNameList, FileImportConfigBo fileImportConfigBo) {
        this.fileNameList = fileNameList;
        this.fileImportConfigBo = fileImportConfigBo;
    }

    /**
     * Java runs the field initializers before this body, so every argument here overwrites a
     * default; passing null for a map or list leaves that field null rather than empty.
     */
    public FileImportPreviewResultBo(List<FileImportFileFieldInfoBo.FileInfo> fileNameList, FileImportConfigBo fileImportConfigBo,Map<String, FileImportSubSceneBo> fileNameAndSceneMap, Map<String, FileImportSingleFilePreviewResultBo> validateResultMap,String previewStatus, String errorMsg, List<FileImportValidateSuccessDataBean> successDataList, List<FileImportValidateFailDataBean> failDataList) {
        this.fileNameList = fileNameList;
        this.fileImportConfigBo = fileImportConfigBo;
        this.fileNameAndSceneMap = fileNameAndSceneMap;
        this.validateResultMap = validateResultMap;
        this.previewStatus = previewStatus;
        this.errorMsg = errorMsg;
        this.successDataList = successDataList;
        this.failDataList = failDataList;
    }

    /**
     * key为zip@@@@@文件名
     */
    private Map<String, FileImportSubSceneBo> fileNameAndSceneMap = new HashMap<>(16);

    /**
     * key为zip@@@@@文件名
     */
    private Map<String, FileImportSingleFilePreviewResultBo> validateResultMap = new HashMap<>(16);

    /**
     * 预览结果
     */
    private String previewStatus = FileImportPreviewStatusEnum.SUCCESS.getStatus();
    /**
     * Null until buildFailResult or setErrorMsg fills it.
     */
    private String errorMsg;

    /**
     * Empty until analysisSuccessDataBeanList stores rows, which replaces this list rather than
     * adding to it.
     */
    private List<FileImportValidateSuccessDataBean> successDataList = new ArrayList<>(10);

    /**
     * Likewise replaced as a whole by analysisFailDataBeanList.
     */
    private List<FileImportValidateFailDataBean> failDataList = new ArrayList<>(10);

    /**
     * 导入来源
     */
    private String importSource;

    /**
     * Marks the whole preview as failed with one message; the per-file results and the row lists
     * are left as they are.
     */
    public void buildFailResult(String errorMsg) {
        this.previewStatus = FileImportPreviewStatusEnum.FAIL.getStatus();
        this.errorMsg = errorMsg;

    }

    public List<FileImportFileFieldInfoBo.FileInfo> getFileNameList() {
        return fileNameList;
    }

    public void setFileNameList(List<FileImportFileFieldInfoBo.FileInfo> fileNameList) {
        this.fileNameList = fileNameList;
    }

    public FileImportConfigBo getFileImportConfigBo() {
        return fileImportConfigBo;
    }

    public void setFileImportConfigBo(FileImportConfigBo fileImportConfigBo) {
        this.fileImportConfigBo = fileImportConfigBo;
    }

    public String getPreviewStatus() {
        return previewStatus;
    }

    public void setPreviewStatus(String previewStatus) {
        this.previewStatus = previewStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<FileImportValidateSuccessDataBean> getSuccessDataList() {
        return successDataList;
    }

    public void setSuccessDataList(List<FileImportValidateSuccessDataBean> successDataList) {
        this.successDataList = successDataList;
    }

    public List<FileImportValidateFailDataBean> getFailDataList() {
        return failDataList;
    }

    public void setFailDataList(List<FileImportValidateFailDataBean> failDataList) {
        this.failDataList = failDataList;
    }

    public Map<String, FileImportSingleFilePreviewResultBo> getValidateResultMap() {
        return validateResultMap;
    }

    public void setValidateResultMap(Map<String, FileImportSingleFilePreviewResultBo> validateResultMap) {
        this.validateResultMap = validateResultMap;
    }

    public Map<String, FileImportSubSceneBo> getFileNameAndSceneMap() {
        return fileNameAndSceneMap;
    }

    public void setFileNameAndSceneMap(Map<String, FileImportSubSceneBo> fileNameAndSceneMap) {
        this.fileNameAndSceneMap = fileNameAndSceneMap;
    }
    /**
     * Returns the file's result and creates it if missing: a new result named after the zip and
     * file is stored under the built key, so later lookups and the row builders see the same
     * instance, and the map gains one entry for each file it did not know.
     */
    public FileImportSingleFilePreviewResultBo getValidateResultByKey(String zipName, String fileName) {
        String buildKey = buildKey(zipName, fileName);
        FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.getOrDefault(buildKey,new FileImportSingleFilePreviewResultBo(zipName,fileName));
        // The unconditional put is what registers a new default; for an existing key it writes
        // back the same instance.
        validateResultMap.put(buildKey,fileImportSingleFilePreviewResultBo);
        return fileImportSingleFilePreviewResultBo;
    }

    /**
     * Works like getValidateResultByKey but takes an already built key; the zip and file names for
     * a new entry come from splitting that key, so fullName must contain the separator.
     */
    public FileImportSingleFilePreviewResultBo getValidateResultByFullName(String fullName) {
        FileImportFileFieldInfoBo.FileInfo fieldInfo = getFieldInfoByFullName(fullName);
        FileImportSingleFilePreviewResultBo fileImportSingleFilePreviewResultBo = validateResultMap.getOrDefault(fullName,new FileImportSingleFilePreviewResultBo(fieldInfo.getZipName(),fieldInfo.getFileName()));
        validateResultMap.put(fullName,fileImportSingleFilePreviewResultBo);
        return fileImportSingleFilePreviewResultBo;
    }

    public String buildKey(String zipName, String fileName){
        StringBuilder valueKey = new StringBuilder(zipName);
        valueKey.append("@@@@@").append(fileName);
        return valueKey.toString();
    }

    public FileImportFileFieldInfoBo.FileInfo getFieldInfoByFullName(String fullName){
        FileImportFileFieldInfoBo.FileInfo fieldInfo = new FileImportFileFieldInfoBo.FileInfo();
        String[] nameArr = fullName.split("@@@@@");
        fieldInfo.setZipName(nameArr[0]);
        fieldInfo.setFileName(nameArr[1]);
        return fieldInfo;
    }


    /**
     * 数据解析为预览成功的附件数据信息
     * @param fileImportPreviewResultBo
     * @param fileImportConfigBo
     */
    public void analysisSuccessDataBeanList(FileImportPreviewResultBo fileImportPreviewResultBo, FileImportConfigBo fileImportConfigBo){
        // Works on the object passed in, not on this one, and overwrites its successDataList with
        // a newly built list.
        List<FileImportValidateSuccessDataBean> successDataBeanList = getSuccessDataBean(fileImportPreviewResultBo, fileImportConfigBo);
        fileImportPreviewResultBo.setSuccessDataList(successDataBeanList);
    }

    /**
     * 附件检验成功的BO信息
     *
     * @param fileImportPreviewResultBo
     * @param fileImportConfigBo
     * @return
     */
    public List<FileImportValidateSuccessDataBean> getSuccessDataBean(FileImportPreviewResultBo fileImportPreviewResultBo, FileImportConfigBo fileImportConfigBo) {
        // Keeps only files whose result status equals the SUCCESS status string and copies their
        // names, URLs, size, row number and uid, together with the config id, the result's field
        // list, the same-name count and the sub-scene. The lookup goes through
        // getValidateResultByKey, so a file with no result yet gets a new entry added to the map.
        List<FileImportValidateSuccessDataBean> successDataList = new ArrayList<>(10);

        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();
        // With no files the result is an empty list, and the config argument is not read.
        if (CollectionUtils.isEmpty(fileNameList)) {
            return successDataList;
        }
        FileImportSingleFilePreviewResultBo validateResult;
        for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileNameList) {
            validateResult = fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            //如果该文件为校验成功的，write信息
            if (FileImportPreviewStatusEnum.SUCCESS.getStatus().equals(validateResult.getPreviewStatus())) {
                FileImportValidateSuccessDataBean successDataBean = new FileImportValidateSuccessDataBean();
                successDataBean.setZipName(fileInfo.getZipName());
                successDataBean.setFileName(fileInfo.getFileName());
                successDataBean.setSourceFileName(fileInfo.getSourceFileName());
                successDataBean.setSceneId(fileImportConfigBo.getConfigId());
                successDataBean.setFileImportFieldBoList(validateResult.getFileImportFieldBoList());
                // The sub-scene is read straight from the map, so a file without an entry gets a
                // null sub-scene rather than a new one.
                successDataBean.setFileImportSubSceneBo(fileImportPreviewResultBo.getFileNameAndSceneMap().get(buildKey(fileInfo.getZipName(), fileInfo.getFileName())));
                successDataBean.setSameSize(validateResult.getSameSize());
                successDataBean.setRowNum(fileInfo.getRowNum());
                // The raw uid is copied; the success bean generates one on first read if this is
                // empty.
                successDataBean.setFileUid(fileInfo.getFileUid());
                successDataBean.setSize(fileInfo.getSize());
                successDataBean.setZipUrl(fileInfo.getZipUrl());
                successDataBean.setTemUrl(fileInfo.getTemUrl());
                successDataList.add(successDataBean);
            }
        }
        return successDataList;
    }

    /**
     * Overwrites failDataList on the object passed in with rows rebuilt from its current results.
     */
    public void analysisFailDataBeanList(FileImportPreviewResultBo fileImportPreviewResultBo){
        List<FileImportValidateFailDataBean> failDataBeanList = getFileImportValidateFailDataList(fileImportPreviewResultBo);
        fileImportPreviewResultBo.setFailDataList(failDataBeanList);
    }


    /**
     * 附件检验失败的BO信息
     *
     * @param fileImportPreviewResultBo
     */
    public List<FileImportValidateFailDataBean> getFileImportValidateFailDataList(FileImportPreviewResultBo fileImportPreviewResultBo) {
        // Mirrors getSuccessDataBean for results whose status equals FAIL. A null argument or an
        // empty file list returns an empty list, and a file whose status is neither SUCCESS nor
        // FAIL appears in neither list.
        List<FileImportValidateFailDataBean> failDataList = new ArrayList<>(10);
        if (fileImportPreviewResultBo == null) {
            return failDataList;
        }

        List<FileImportFileFieldInfoBo.FileInfo> fileNameList = fileImportPreviewResultBo.getFileNameList();
        if (CollectionUtils.isEmpty(fileNameList)) {
            return failDataList;
        }
        FileImportSingleFilePreviewResultBo validateResult;
        for (FileImportFileFieldInfoBo.FileInfo fileInfo : fileNameList) {
            validateResult = fileImportPreviewResultBo.getValidateResultByKey(fileInfo.getZipName(), fileInfo.getFileName());
            //如果该文件为校验失败的，write信息
            if (FileImportPreviewStatusEnum.FAIL.getStatus().equals(validateResult.getPreviewStatus())) {
                FileImportValidateFailDataBean failDataBean = new FileImportValidateFailDataBean();
                failDataBean.setZipName(fileInfo.getZipName());
                failDataBean.setFileName(fileInfo.getFileName());
                failDataBean.setSourceFileName(fileInfo.getSourceFileName());
                List<String> errorMsgList = validateResult.getErrorMsgList();
                // Every message is followed by CRLF, so ["Too large", "Bad format"] becomes "Too
                // large\r\nBad format\r\n" with a trailing break, and an empty message list gives
                // an empty string.
                StringBuilder errMsgSb = new StringBuilder();
                for (String errMsg : errorMsgList) {
                    errMsgSb.append(errMsg).append("\r\n");
                }
                failDataBean.setFailMsg(errMsgSb.toString());
                failDataBean.setRowNum(fileInfo.getRowNum());
                failDataBean.setFileUid(fileInfo.getFileUid());
                failDataList.add(failDataBean);
            }
        }
        return failDataList;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }
}
