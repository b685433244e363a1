/*
 * One flattened field of a compared row: its display name, its key (such as name.zh_CN, org.id or
 * entryentity.qty) and its value, with the key of the source field it came from, the pk of the
 * row and of the entry row that hold it, and the entity number of an item-class value. The
 * comparison result turns these beans into maps through their getters, so every getter names a
 * key of the returned detail.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;

/**
 * 比较行字段pojo对象
 */
public class CompareRowFieldBo implements Serializable {

    private static final long serialVersionUID = -2377810404420719617L;

    /**
     * 字段名称（显示名）
     */
    private String fieldName;

    /**
     * 字段标识
     */
    private String fieldKey;

    /**
     * 字段值
     */
    private Object fieldValue;

    /**
     * 来源字段标识
     */
    private String sourceFieldKey;

    /**
     * 分录行主键
     */
    private Object entryPkId;

    /**
     * 数据行主键
     */
    private Object rowPkId;

    /**
     * 弹性域实体编码
     */
    private String itemClassEntityNum;

    public CompareRowFieldBo() {

    }

    public CompareRowFieldBo(String fieldName, String fieldKey) {
        this.fieldName = fieldName;
        this.fieldKey = fieldKey;
    }

    public CompareRowFieldBo(String fieldName, String fieldKey, Object fieldValue) {
        this(fieldName, fieldKey);
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public Object getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(Object entryPkId) {
        this.entryPkId = entryPkId;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public String getItemClassEntityNum() {
        return itemClassEntityNum;
    }

    public void setItemClassEntityNum(String itemClassEntityNum) {
        this.itemClassEntityNum = itemClassEntityNum;
    }
}
