/*
 * One row of exported or imported entity data: a main row, an entry or sub-entry row, or one
 * element of a multi-select field. It carries the row's primary key, the owning row's id, the
 * struct long id (the ids from the root row down to this row joined by "!"), the business-object
 * id of history entities, the 1-based position of the row in the requested page, and the row's
 * fields in metadata order. It travels inside the packet JSON, so it is a plain bean.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据行BO
 */
public class RowDataBo implements Serializable {

    private static final long serialVersionUID = 2815316370826402216L;

    /**
     * 数据行主键
     */
    private Object pkId;

    /**
     * 上级数据行主键（分录、子分录、多选基础资料行）
     */
    private Object parentId;

    /**
     * 结构化长ID，如：654!655
     */
    private String structLongId;

    /**
     * 历史模型实体的业务对象ID
     */
    private Long boId;

    /**
     * 数据行序号，从1开始
     */
    private Integer index;

    /**
     * Starts as an empty list, because callers add fields to a new row without a null check.
     */
    private List<FieldBo> fieldBoList = new ArrayList<>(10);

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public Object getParentId() {
        return parentId;
    }

    public void setParentId(Object parentId) {
        this.parentId = parentId;
    }

    public String getStructLongId() {
        return structLongId;
    }

    public void setStructLongId(String structLongId) {
        this.structLongId = structLongId;
    }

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

    public List<FieldBo> getFieldBoList() {
        return fieldBoList;
    }

    public void setFieldBoList(List<FieldBo> fieldBoList) {
        this.fieldBoList = fieldBoList;
    }
}
