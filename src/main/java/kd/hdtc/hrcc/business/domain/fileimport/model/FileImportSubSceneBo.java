/*
 * Holds one sub-scene's attachment settings: its id, number and name, the field it feeds, the
 * allowed count, size and formats, and whether single-file update and same-name import apply.
 * getFormatSet turns the comma-separated format string into a lowercase set for membership checks.
 * buildSubMapBySpecialIde indexes a list of these sub-scenes by specialIde so callers can find the
 * settings for a given identifier.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 方案附件字段配置信息
 *
 *
 */
public class FileImportSubSceneBo implements Serializable {
    private static final long serialVersionUID = 6322285066587208710L;

    private String entityNumber;

    /**
     * 方案id
     */
    private Long subSceneId;

    /**
     * 方案编号
     */
    private String subSceneNumber;

    /**
     * 方案名称
     */
    private String subSceneName;

    /**
     * 方案附件专用标识
     */
    private String specialIde;

    private FileImportFieldBo fieldInfo;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 单文件压缩最大张数
     */
    private int num;
    /**
     * 单文件压缩最大尺寸
     */
    private int size;
    /**
     * 单文件压缩最大格式
     * 格式说明，字符串，分隔符为‘,’，无空格；如：‘jpg,png,xls,txt’
     */
    private String format;

    /**
     * 单文件更新,true为单文件更新
     */
    private boolean isSingleUpdate;

    /**
     * 该方案支持同名导入,true为支持
     */
    private boolean isSupportSame;
    private FileImportConfigEntityRelTreeBo relTreeBo;

    /**
     * 单独表单插件标识
     */
    private String singlePlugin;

    public Long getSubSceneId() {
        return subSceneId;
    }

    public void setSubSceneId(Long subSceneId) {
        this.subSceneId = subSceneId;
    }

    public String getSubSceneNumber() {
        return subSceneNumber;
    }

    public void setSubSceneNumber(String subSceneNumber) {
        this.subSceneNumber = subSceneNumber;
    }

    public String getSubSceneName() {
        return subSceneName;
    }

    public void setSubSceneName(String subSceneName) {
        this.subSceneName = subSceneName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public FileImportFieldBo getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(FileImportFieldBo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public String getSpecialIde() {
        return specialIde;
    }

    public void setSpecialIde(String specialIde) {
        this.specialIde = specialIde;
    }

    /**
     * Primitive int, so a limit that was never set reads as 0 rather than null.
     */
    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Also a primitive int and 0 when unset; the unit of this size is not fixed by this class.
     */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Builds a new set on each call by splitting on commas, dropping empty pieces and lower-casing
     * the rest: "JPG,,png" gives {"jpg", "png"}. Pieces are not trimmed, so "jpg, png" keeps "
     * png" with its leading space. An empty format yields an empty set.
     */
    public Set<String> getFormatSet() {
        if (StringUtils.isEmpty(format)) {
            return new HashSet<>(16);
        }
        return Arrays.stream(format.split(","))
                .filter(HRStringUtils::isNotEmpty)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
    }


    /**
     * Primitive flag, so it reads false when never set; the same holds for isSupportSame.
     */
    public boolean isSingleUpdate() {
        return isSingleUpdate;
    }

    public void setSingleUpdate(boolean singleUpdate) {
        isSingleUpdate = singleUpdate;
    }

    public boolean isSupportSame() {
        return isSupportSame;
    }

    public void setSupportSame(boolean supportSame) {
        isSupportSame = supportSame;
    }

    public FileImportConfigEntityRelTreeBo getRelTreeBo() {
        return relTreeBo;
    }

    public void setRelTreeBo(FileImportConfigEntityRelTreeBo relTreeBo) {
        this.relTreeBo = relTreeBo;
    }

    /**
     * Indexes sub-scenes by specialIde; when two share one, the merge function keeps the later one
     * in list order. An empty list returns a new empty map without streaming.
     */
    public static Map<String, FileImportSubSceneBo> buildSubMapBySpecialIde(List<FileImportSubSceneBo> fileImportSubSceneList) {
        if (CollectionUtils.isEmpty(fileImportSubSceneList)) {
            return new HashMap<>(16);
        }
        return fileImportSubSceneList.stream().collect(Collectors.toMap(FileImportSubSceneBo::getSpecialIde, x -> x, (k1, k2) -> k2));
    }

    public String getSinglePlugin() {
        return singlePlugin;
    }

    public void setSinglePlugin(String singlePlugin) {
        this.singlePlugin = singlePlugin;
    }
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

}
