/*
 * A file-import configuration ("scene") as the import works with it: its id, number and name, the
 * main entity, the key fields that identify a business record, the show fields copied onto each
 * sub-task, its sub-scenes (one per file field), and the import source with that source's handle
 * class and op-file flag. The field sets and the sub-scene list start empty and the op-file flag
 * false, so readers never meet null. The separator that composes child file names defaults to the
 * one FileImportCommonService splits them with. The bean travels inside preview results and is
 * read back with fastjson, so it keeps a no-argument constructor and setters.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.hdtc.hrcc.business.common.service.FileImportCommonService;

/**
 * 文件导入配置BO
 */
public class FileImportConfigBo implements Serializable {

    private static final long serialVersionUID = 5071533620946264117L;

    /**
     * 配置id
     */
    private Long configId;

    /**
     * 配置编码
     */
    private String configNumber;

    /**
     * 配置名称
     */
    private String configName;

    /**
     * 提示信息
     */
    private String prompt;

    /**
     * 主实体编码
     */
    private String mainEntityNumber;

    /**
     * 关键字段（按配置顺序）
     */
    private LinkedHashSet<FileImportFieldBo> keyFieldSet = new LinkedHashSet<>(16);

    /**
     * 展示字段（按配置顺序）
     */
    private LinkedHashSet<FileImportFieldBo> showFieldSet = new LinkedHashSet<>(16);

    /**
     * 子场景
     */
    private List<FileImportSubSceneBo> fileImportSubSceneList = new ArrayList<>(10);

    /**
     * 导入来源
     */
    private String importSource;

    /**
     * 来源处理类（IFileMigrationService实现类）
     */
    private String handleClass;

    /**
     * 是否由来源处理类上传文件
     */
    private Boolean opFile = Boolean.FALSE;

    /**
     * 是否使用图片文件服务
     */
    private Boolean imageFileService = Boolean.FALSE;

    /**
     * 文件名分隔符，为空时取基础配置
     */
    private String defFileComma;

    /**
     * Tidies the prompt just read from the configuration: surrounding blanks are dropped and a
     * prompt with no text becomes null.
     */
    public static void dealPromptInfo(FileImportConfigBo fileImportConfigBo) {
        if (fileImportConfigBo == null || fileImportConfigBo.getPrompt() == null) {
            return;
        }
        String prompt = fileImportConfigBo.getPrompt().trim();
        fileImportConfigBo.setPrompt(prompt.isEmpty() ? null : prompt);
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public LinkedHashSet<FileImportFieldBo> getKeyFieldSet() {
        return keyFieldSet;
    }

    public void setKeyFieldSet(LinkedHashSet<FileImportFieldBo> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }

    public LinkedHashSet<FileImportFieldBo> getShowFieldSet() {
        return showFieldSet;
    }

    public void setShowFieldSet(LinkedHashSet<FileImportFieldBo> showFieldSet) {
        this.showFieldSet = showFieldSet;
    }

    public List<FileImportSubSceneBo> getFileImportSubSceneList() {
        return fileImportSubSceneList;
    }

    public void setFileImportSubSceneList(List<FileImportSubSceneBo> fileImportSubSceneList) {
        this.fileImportSubSceneList = fileImportSubSceneList;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public String getHandleClass() {
        return handleClass;
    }

    public void setHandleClass(String handleClass) {
        this.handleClass = handleClass;
    }

    public Boolean getOpFile() {
        return opFile;
    }

    /**
     * A null flag (no value in the global configuration) is kept as false.
     */
    public void setOpFile(Boolean opFile) {
        this.opFile = Boolean.TRUE.equals(opFile);
    }

    public Boolean getImageFileService() {
        return imageFileService;
    }

    public void setImageFileService(Boolean imageFileService) {
        this.imageFileService = imageFileService;
    }

    /**
     * The separator placed between the parts of a composed child file name. Unless one was set, it
     * is the base configuration's separator, the same one the file names are split with.
     */
    public String getDefFileComma() {
        if (defFileComma == null) {
            defFileComma = FileImportCommonService.getInstance().getFileImportFileComma();
        }
        return defFileComma;
    }

    public void setDefFileComma(String defFileComma) {
        this.defFileComma = defFileComma;
    }
}
