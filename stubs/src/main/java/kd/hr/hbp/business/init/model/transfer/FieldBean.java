/*
 * Stand-in for the HR platform's transfer bean of one field of a data row, as exchanged with the
 * configured conversion and packaging micro-services. The value is plain data, or nested rows
 * (List<RowDataBean>) for entries, or nested fields (List<FieldBean>) for references and
 * multi-language text. A plain bean, readable and writable by fastjson.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;

public class FieldBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String fieldType;
    private Object parentId;
    private Object relF7IdVal;
    private Object fieldValue;
    private Object customValue;

    public FieldBean() {
    }

    public FieldBean(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public Object getRelF7IdVal() {
        return relF7IdVal;
    }

    public void setRelF7IdVal(Object relF7IdVal) {
        this.relF7IdVal = relF7IdVal;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getCustomValue() {
        return customValue;
    }

    public void setCustomValue(Object customValue) {
        this.customValue = customValue;
    }
}
