/*
 * Stand-in for the HR platform's transfer bean of one data row sent to the configured conversion
 * and packaging micro-services: the row's identity (business object id, index, primary key, tree
 * long id, parent id), its fields, and the verdict the service writes back (success, message).
 * A plain bean, readable and writable by fastjson; the field list is live.
 */
package kd.hr.hbp.business.init.model.transfer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RowDataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long boId;
    private Integer index;
    private Object rowPkId;
    private String structLongId;
    private Object parentId;
    private List<FieldBean> fieldBeanList = new ArrayList<>();
    private boolean success;
    private String message;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public String getStructLongId() {
        return structLongId;
    }

    public void setStructLongId(String structLongId) {
        this.structLongId = structLongId;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public List<FieldBean> getFieldBeanList() {
        return fieldBeanList;
    }

    public void setFieldBeanList(List<FieldBean> fieldBeanList) {
        this.fieldBeanList = fieldBeanList;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
