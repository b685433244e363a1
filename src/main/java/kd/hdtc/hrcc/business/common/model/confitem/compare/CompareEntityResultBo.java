/*
 * Holds the outcome of comparing one entity's data. It records which entity and request form were
 * compared, flags describing the entity, the key fields used, and counts of compared, added,
 * deleted and updated rows. The two-argument constructor derives the history and config-item flags
 * from platform metadata, and setters fill everything else. The Boolean flags default to FALSE and
 * delRowCount to 0, while the other counts start as null.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * 指定单据间对比实体结果pojo对象
 *
 */
public class CompareEntityResultBo implements Serializable {

    private static final long serialVersionUID = -3643312444350546026L;

    /**
     * 比较字段时排除不需要比较的字段
     */
    private Set<String> excludeColFieldSet = new HashSet<>(16);

    /**
     * 实体，单据实体编码
     */
    private String entityNumber;

    /**
     * 申请单编码
     */
    private String confEntityNumber;

    /**
     * 是否是配置项
     */
    private Boolean isConfItemEntity = Boolean.FALSE;

    /**
     * 是否是历史版本（数据有效日期）
     */
    private Boolean isHisEntity = Boolean.FALSE;

    /**
     * 是否需要所有版本都进行比较
     */
    private Boolean isNeeAllHisVer = Boolean.FALSE;

    /**
     * 是否是中台业务单据
     */
    private Boolean isCtrEntity = Boolean.FALSE;

    /**
     * 指定实体的主键字段
     */
    private String keyFields;

    /**
     * 对比的行数
     */
    private Integer compareRowCount;

    /**
     * 新增的行数
     */
    private Integer newRowCount;

    /**
     * 删除的行数
     */
    private Integer delRowCount = 0;

    /**
     * 更新的行数
     */
    private Integer updateRowCount;

    /**
     * 差异类型
     */
    private String differenceType;

    /**
     * Leaves every flag at FALSE and performs no metadata lookups, unlike the two-argument
     * constructor.
     */
    public CompareEntityResultBo() {

    }

    /**
     * 根据实体类型编码构建比较结果对象
     * {@link CompareEntityResultBo#getConfItemEntity()}
     * 配置项 = true 实体编码 = 申请单编码
     *
     * @param confEntityNumber 申请单编码
     * @param entityNumber 实体编码
     */
    public CompareEntityResultBo(String confEntityNumber, String entityNumber) {
            this.confEntityNumber = confEntityNumber;
            this.entityNumber = entityNumber;
            // Both flags are derived from confEntityNumber, not from entityNumber.
            this.isHisEntity = MetadataUtils.hisEntity(confEntityNumber);
            this.isConfItemEntity = MetadataUtils.checkBaseDataCtrl(confEntityNumber);
        // This overrides the metadata result whenever the two numbers are equal and non-empty.
        // Example: ("a","a") gives TRUE whatever checkBaseDataCtrl returns, while ("a","b") and
        // ("a","") keep checkBaseDataCtrl("a").
        if (StringUtils.isNotEmpty(entityNumber) && StringUtils.equals(confEntityNumber, entityNumber)) {
            this.isConfItemEntity = Boolean.TRUE;
        }
    }

    /**
     * Returns the live set, so callers add excluded fields to it directly; the setter replaces the
     * whole set.
     */
    public Set<String> getExcludeColFieldSet() {
        return excludeColFieldSet;
    }

    public void setExcludeColFieldSet(Set<String> excludeColFieldSet) {
        this.excludeColFieldSet = excludeColFieldSet;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getConfEntityNumber() {
        return confEntityNumber;
    }

    public void setConfEntityNumber(String confEntityNumber) {
        this.confEntityNumber = confEntityNumber;
    }

    public Boolean getConfItemEntity() {
        return isConfItemEntity;
    }

    /**
     * The setters accept null, so the Boolean getters can return null after such a call even
     * though the fields start at FALSE.
     */
    public void setConfItemEntity(Boolean confItemEntity) {
        isConfItemEntity = confItemEntity;
    }

    public Boolean getHisEntity() {
        return isHisEntity;
    }

    public void setHisEntity(Boolean hisEntity) {
        isHisEntity = hisEntity;
    }

    public Boolean getNeeAllHisVer() {
        return isNeeAllHisVer;
    }

    public void setNeeAllHisVer(Boolean neeAllHisVer) {
        isNeeAllHisVer = neeAllHisVer;
    }

    public Boolean getCtrEntity() {
        return isCtrEntity;
    }

    public void setCtrEntity(Boolean ctrEntity) {
        isCtrEntity = ctrEntity;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public Integer getCompareRowCount() {
        return compareRowCount;
    }

    public void setCompareRowCount(Integer compareRowCount) {
        this.compareRowCount = compareRowCount;
    }

    public Integer getNewRowCount() {
        return newRowCount;
    }

    public void setNewRowCount(Integer newRowCount) {
        this.newRowCount = newRowCount;
    }

    /**
     * Starts at 0, unlike compareRowCount, newRowCount and updateRowCount, which stay null until
     * they are set.
     */
    public Integer getDelRowCount() {
        return delRowCount;
    }

    public void setDelRowCount(Integer delRowCount) {
        this.delRowCount = delRowCount;
    }

    public Integer getUpdateRowCount() {
        return updateRowCount;
    }

    public void setUpdateRowCount(Integer updateRowCount) {
        this.updateRowCount = updateRowCount;
    }

    public String getDifferenceType() {
        return differenceType;
    }

    public void setDifferenceType(String differenceType) {
        this.differenceType = differenceType;
    }
}
