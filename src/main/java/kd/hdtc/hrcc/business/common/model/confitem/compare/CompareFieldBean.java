/*
 * Describes one field taking part in a comparison. It holds the field's key and source key,
 * display name and value, the header and entry row ids, prefixes for nested base-data properties,
 * and the header and entry EntityType. Most setters return this, so a bean can be built in one
 * chained expression. setFieldValue, setNamePrefix, setEntityType and setSubEntityType return void
 * and end a chain. clone produces a shallow copy.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import kd.bos.entity.EntityType;

/**
 * 比较字段基础数据结构类
 *
 */
public class CompareFieldBean implements Cloneable{

    /**
     * 源字段编码
     */
    private String sourceFieldKey;

    /**
     * 当前字段key
     */
    private String fieldKey;

    /**
     * 当前字段名称
     */
    private String fieldDisplayName;

    /**
     * 当前字段值
     */
    private Object fieldValue;

    /**
     * 当前字段在实体中所属单据体的主键ID
     */
    private Object entryPkId;

    /**
     * 当前字段在实体中所属单据头的主键ID
     */
    private Object rowPkId;

    /**
     * 对于基础资料类型属性的全前缀（parent.subParent）
     */
    private String keyPrefix;

    /**
     * 对于基础资料类型属性的名称前缀
     */
    private String namePrefix;

    /**
     * 当前字段所在单据头的单据实体信息
     */
    private EntityType entityType;

    /**
     * 如果当前字段是单据体的字段，所在单据体实体信息
     */
    private EntityType subEntityType;

    /**
     * 当前字段所属基础资料的类别编码
     */
    private String itemClassEntityNum;

    /**
     * fieldKey comes first and sourceFieldKey second; both are String, so swapping them still
     * compiles. The display name, prefixes, item class and entity types stay null.
     */
    public CompareFieldBean(String fieldKey, String sourceFieldKey, Object fieldValue, Object entryPkId, Object rowPkId) {
        this.fieldKey = fieldKey;
        this.sourceFieldKey = sourceFieldKey;
        this.fieldValue = fieldValue;
        this.entryPkId = entryPkId;
        this.rowPkId = rowPkId;
    }

    public CompareFieldBean() {

    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public CompareFieldBean setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
        return this;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * Returns this for chaining, for example new CompareFieldBean().setFieldKey(k).setRowPkId(id).
     */
    public CompareFieldBean setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
        return this;
    }

    public String getFieldDisplayName() {
        return fieldDisplayName;
    }

    public CompareFieldBean setFieldDisplayName(String fieldDisplayName) {
        this.fieldDisplayName = fieldDisplayName;
        return this;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    /**
     * Returns void, unlike most setters here, so a call to it cannot be chained.
     */
    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getEntryPkId() {
        return entryPkId;
    }

    public CompareFieldBean setEntryPkId(Object entryPkId) {
        this.entryPkId = entryPkId;
        return this;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public CompareFieldBean setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
        return this;
    }

    public String getItemClassEntityNum() {
        return itemClassEntityNum;
    }

    public CompareFieldBean setItemClassEntityNum(String itemClassEntityNum) {
        this.itemClassEntityNum = itemClassEntityNum;
        return this;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public CompareFieldBean setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
        return this;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public CompareFieldBean clone() {
        try {
            // super.clone() already copies every field, including keyPrefix, namePrefix and
            // itemClassEntityNum. The setter calls below assign the same references again, so the
            // copy shares fieldValue, both ids and both EntityType objects with the original.
            CompareFieldBean clone = (CompareFieldBean) super.clone();
            clone.setEntityType(this.entityType);
            clone.setSubEntityType(this.subEntityType);
            clone.setFieldValue(this.fieldValue);
            clone.setRowPkId(this.rowPkId);
            clone.setEntryPkId(this.entryPkId);
            clone.setFieldKey(this.fieldKey);
            clone.setFieldDisplayName(this.fieldDisplayName);
            clone.setFieldValue(this.fieldValue);
            clone.setSourceFieldKey(this.sourceFieldKey);
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached, because the class implements Cloneable.
            throw new AssertionError();
        }
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public EntityType getSubEntityType() {
        return subEntityType;
    }

    public void setSubEntityType(EntityType subEntityType) {
        this.subEntityType = subEntityType;
    }
}
