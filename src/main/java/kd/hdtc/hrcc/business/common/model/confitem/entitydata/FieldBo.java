/*
 * Describes one field of a data row: its name, value and type, plus optional extras such as a
 * related F7 key, a parent id and a custom value. The name, value and type setters return this, so
 * they can be chained, for example new FieldBo().setFieldName(n).setFieldValue(v).setFieldType(t).
 * The other setters return void and must be called as separate statements. Every value is held as
 * a plain Object with no conversion.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;

public class FieldBo implements Serializable {

    /**
     * This is a fixed serialization id; if it changes, instances serialized earlier can no longer
     * be read back.
     */
    private static final long serialVersionUID = -3595734295529341771L;

    private String fieldName;

    private Object fieldValue;

    private String fieldType;

    /**
     * 扩展对象的单据编号
     */
    private String itemClassEntityNum;

    /**
     * 关联F7的主键ID值
     */
    private Object relF7IdVal;

    /**
     * 该字段数据行的父节点Id
     */
    private Object parentId;

    /**
     * 自定义值，用于个性化构建Field的value
     */
    private Object customValue;

    public String getFieldName() {
        return fieldName;
    }

    public FieldBo setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public FieldBo setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
        return this;
    }

    public String getFieldType() {
        return fieldType;
    }

    public FieldBo setFieldType(String fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public Object getRelF7IdVal() {
        return relF7IdVal;
    }

    /**
     * Returns void, unlike the name, value and type setters, so it cannot be used inside a setter
     * chain.
     */
    public void setRelF7IdVal(Object relF7IdVal) {
        this.relF7IdVal = relF7IdVal;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public Object getCustomValue() {
        return customValue;
    }

    public void setCustomValue(Object customValue) {
        this.customValue = customValue;
    }

    public String getItemClassEntityNum() {
        return itemClassEntityNum;
    }

    public void setItemClassEntityNum(String itemClassEntityNum) {
        this.itemClassEntityNum = itemClassEntityNum;
    }
}
