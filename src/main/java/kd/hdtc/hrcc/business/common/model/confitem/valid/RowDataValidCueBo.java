/*
 * Collects the outcome of validating one row of an entity under a configuration item. It holds the
 * entity and configuration item keys and identifiers, the F7 field results, and a success flag. It
 * also holds message builders for missing F7 properties, missing multi-select F7 properties, data
 * outside the control-range BU and mismatched historical rows, plus lists of failing row ids.
 * Callers append to the builders, lists and set in place through the getters, while the setters
 * replace those objects outright. A new instance starts as a successful check on a configuration
 * item entity that is not an entry or sub-entry.
 */
package kd.hdtc.hrcc.business.common.model.confitem.valid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.hdtc.hrdbs.common.util.StringUtils;

/**
 * 行数据校验提示Bo
 *
 * @description：行数据校验提示Bo
 *
 */

public class RowDataValidCueBo {

    /**
     * 当前校验实体编码
     */
    private String entityNumber;

    /**
     * 当前校验实体数据PkId
     */
    private Object entityDataPkId;

    /**
     * 当前校验实体数据标识
     */
    private String entityDataIde;

    /**
     * 配置项实体编码
     */
    private String confItemEntityNumber;

    /**
     * 配置项数据PkId
     */
    private Object confItemDataPkId;

    /**
     * 配置项数据标识
     */
    private String confItemDataIde;


    /**
     * 是否为主实体
     */
    private Boolean isConfItemEntity = true;

    /**
     * F7数据bo
     */
    private List<F7FieldValidBo> f7FieldValidBoList = new ArrayList<>(10);

    /**
     * 校验是否成功
     * true:校验成功
     * false:校验失败
     */
    private Boolean isValidSuccess = true;

    /**
     * F7数据实体
     * 不存在的F7属性名称字符串对象
     */
    private StringBuilder f7ProNotExistsSb = new StringBuilder();

    /**
     * 不存在的多选F7属性
     */
    private StringBuilder mulF7ProNotExistsSb = new StringBuilder();

    /**
     * 不在控制范围BU内的F7数据实体
     */
    private StringBuilder buInCtrRangeNotExistSb = new StringBuilder();

    /**
     * 历史行数据源与目标不匹配
     */
    private StringBuilder hisRowDataMismatchSb = new StringBuilder();

    /**
     * 当前行数据是否为分录或者子分录属性
     */
    private Boolean isEntryOrSubEntryPro = false;

    /**
     * 历史行数据验证失败Id集合
     */
    private List<Object> hisRowValidFailIdList = new ArrayList<>(10);

    /**
     * 校验失败的关联DataId
     */
    private List<Object> relRowDataIdList = new ArrayList<>(10);

    /**
     * 所有校验失败数据Id
     */
    private Set<Object> allFailRowIdSet = new HashSet<>(16);

    /**
     * 分录或子分录字段名称
     */
    private String entryOrSubEntryName;

    /**
     * 当前行数据pkId
     */
    private Object curRowDataPkId;

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * F7字段值
     */
    private String f7FieldNumValue;

    /**
     * F7实体编码
     */
    private String f7EntityNumber;

    /**
     * F7实体名称
     */
    private String f7EntityDisplayName;

    /**
     * Leaves isConfItemEntity and isValidSuccess at true and every list, set and message builder
     * empty.
     */
    public RowDataValidCueBo() {
    }

    /**
     * Passing null for isConfItemEntity leaves the flag null, and getMainEntity and
     * getConfItemEntity then return null.
     */
    public RowDataValidCueBo(String entityNumber, Boolean isConfItemEntity) {
        this.entityNumber = entityNumber;
        this.isConfItemEntity = isConfItemEntity;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * The identifying setters return this, so a cue can be built in one chained expression. The
     * message builders and id lists further down use void setters.
     */
    public RowDataValidCueBo setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public Object getEntityDataPkId() {
        return entityDataPkId;
    }

    public RowDataValidCueBo setEntityDataPkId(Object entityDataPkId) {
        this.entityDataPkId = entityDataPkId;
        return this;
    }

    public String getEntityDataIde() {
        return entityDataIde;
    }

    public RowDataValidCueBo setEntityDataIde(String entityDataIde) {
        this.entityDataIde = entityDataIde;
        return this;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public RowDataValidCueBo setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
        return this;
    }

    public Object getConfItemDataPkId() {
        return confItemDataPkId;
    }

    public RowDataValidCueBo setConfItemDataPkId(Object confItemDataPkId) {
        this.confItemDataPkId = confItemDataPkId;
        return this;
    }

    public String getConfItemDataIde() {
        return confItemDataIde;
    }

    public RowDataValidCueBo setConfItemDataIde(String confItemDataIde) {
        this.confItemDataIde = confItemDataIde;
        return this;
    }

    /**
     * getMainEntity/setMainEntity and getConfItemEntity/setConfItemEntity read and write the same
     * isConfItemEntity field, so a change through either pair shows in the other.
     */
    public Boolean getMainEntity() {
        return isConfItemEntity;
    }

    public RowDataValidCueBo setMainEntity(Boolean mainEntity) {
        isConfItemEntity = mainEntity;
        return this;
    }

    public Boolean getConfItemEntity() {
        return isConfItemEntity;
    }

    public RowDataValidCueBo setConfItemEntity(Boolean confItemEntity) {
        isConfItemEntity = confItemEntity;
        return this;
    }

    /**
     * Callers add F7 results to this list, which starts empty rather than null.
     */
    public List<F7FieldValidBo> getF7FieldValidBoList() {
        return f7FieldValidBoList;
    }

    public RowDataValidCueBo setF7FieldValidBoList(List<F7FieldValidBo> f7FieldValidBoList) {
        this.f7FieldValidBoList = f7FieldValidBoList;
        return this;
    }

    public Boolean getValidSuccess() {
        return isValidSuccess;
    }

    /**
     * The flag starts true, and this setter is the only way to mark the row as failed. It does not
     * touch the message builders or the failing id lists.
     */
    public RowDataValidCueBo setValidSuccess(Boolean validSuccess) {
        isValidSuccess = validSuccess;
        return this;
    }

    /**
     * Callers append missing F7 property names to this builder. The setter replaces the builder
     * and discards any text appended before.
     */
    public StringBuilder getF7ProNotExistsSb() {
        return f7ProNotExistsSb;
    }

    public void setF7ProNotExistsSb(StringBuilder f7ProNotExistsSb) {
        this.f7ProNotExistsSb = f7ProNotExistsSb;
    }

    public StringBuilder getBuInCtrRangeNotExistSb() {
        return buInCtrRangeNotExistSb;
    }

    public void setBuInCtrRangeNotExistSb(StringBuilder buInCtrRangeNotExistSb) {
        this.buInCtrRangeNotExistSb = buInCtrRangeNotExistSb;
    }

    public StringBuilder getMulF7ProNotExistsSb() {
        return mulF7ProNotExistsSb;
    }

    public void setMulF7ProNotExistsSb(StringBuilder mulF7ProNotExistsSb) {
        this.mulF7ProNotExistsSb = mulF7ProNotExistsSb;
    }

    /**
     * The flag can be set directly here, and setEntryOrSubEntryName also sets it.
     */
    public Boolean getEntryOrSubEntryPro() {
        return isEntryOrSubEntryPro;
    }

    public void setEntryOrSubEntryPro(Boolean entryOrSubEntryPro) {
        isEntryOrSubEntryPro = entryOrSubEntryPro;
    }

    public String getEntryOrSubEntryName() {
        return entryOrSubEntryName;
    }

    /**
     * A non-empty name also sets isEntryOrSubEntryPro to true. Null or empty stores the name but
     * leaves the flag as it was, so the flag never returns to false here; for example, "entry1"
     * sets the flag, and a later null keeps it true.
     */
    public void setEntryOrSubEntryName(String entryOrSubEntryName) {
        if (StringUtils.isNotEmpty(entryOrSubEntryName)) {
            this.isEntryOrSubEntryPro = true;
        }
        this.entryOrSubEntryName = entryOrSubEntryName;
    }

    public StringBuilder getHisRowDataMismatchSb() {
        return hisRowDataMismatchSb;
    }

    public void setHisRowDataMismatchSb(StringBuilder hisRowDataMismatchSb) {
        this.hisRowDataMismatchSb = hisRowDataMismatchSb;
    }

    /**
     * Historical rows that failed are listed here, apart from the related row ids. Nothing in this
     * class copies either list into allFailRowIdSet.
     */
    public List<Object> getHisRowValidFailIdList() {
        return hisRowValidFailIdList;
    }

    public void setHisRowValidFailIdList(List<Object> hisRowValidFailIdList) {
        this.hisRowValidFailIdList = hisRowValidFailIdList;
    }

    public List<Object> getRelRowDataIdList() {
        return relRowDataIdList;
    }

    public void setRelRowDataIdList(List<Object> relRowDataIdList) {
        this.relRowDataIdList = relRowDataIdList;
    }

    /**
     * Because this is a set, a failing row id added more than once appears once.
     */
    public Set<Object> getAllFailRowIdSet() {
        return allFailRowIdSet;
    }

    public void setAllFailRowIdSet(Set<Object> allFailRowIdSet) {
        this.allFailRowIdSet = allFailRowIdSet;
    }


    /**
     * This and the following fields describe the single field being reported, and they are plain
     * values with void setters.
     */
    public Object getCurRowDataPkId() {
        return curRowDataPkId;
    }

    public void setCurRowDataPkId(Object curRowDataPkId) {
        this.curRowDataPkId = curRowDataPkId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getF7FieldNumValue() {
        return f7FieldNumValue;
    }

    public void setF7FieldNumValue(String f7FieldNumValue) {
        this.f7FieldNumValue = f7FieldNumValue;
    }

    public String getF7EntityNumber() {
        return f7EntityNumber;
    }

    public void setF7EntityNumber(String f7EntityNumber) {
        this.f7EntityNumber = f7EntityNumber;
    }

    public String getF7EntityDisplayName() {
        return f7EntityDisplayName;
    }

    public void setF7EntityDisplayName(String f7EntityDisplayName) {
        this.f7EntityDisplayName = f7EntityDisplayName;
    }
}
