/*
 * Holds the field-level comparison of one row across entities. It keeps the field lists from the
 * source and target sides, the per-field result list, and the row's difference type, description
 * and primary key. The three lists start as empty mutable ArrayLists, and the getters return them
 * by reference. Callers can therefore append to them directly until a setter swaps in another
 * list.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 多实体对比，字段级比较结果pojo对象
 *
 */
public class CompareEntityRowBo implements Serializable {
    private static final long serialVersionUID = 4561329179579977563L;

    /**
     * 原始字段值
     */
    private List<CompareRowFieldBo> sourceFieldList = new ArrayList<>(10);

    /**
     * 目标字段值
     */
    private List<CompareRowFieldBo> targetFieldList = new ArrayList<>(10);

    /**
     * 差异类型
     */
    private String differenceType;

    /**
     * 差异说明
     */
    private String differenceDesc;

    /**
     * 行主键ID
     */
    private Object rowPkId;

    /**
     * 行对比结果
     */
    private List<CompareFieldResultBo> detailFieldList = new ArrayList<>(10);

    public List<CompareRowFieldBo> getSourceFieldList() {
        return sourceFieldList;
    }

    public void setSourceFieldList(List<CompareRowFieldBo> sourceFieldList) {
        this.sourceFieldList = sourceFieldList;
    }

    public List<CompareRowFieldBo> getTargetFieldList() {
        return targetFieldList;
    }

    public void setTargetFieldList(List<CompareRowFieldBo> targetFieldList) {
        this.targetFieldList = targetFieldList;
    }

    public String getDifferenceType() {
        return differenceType;
    }

    public void setDifferenceType(String differenceType) {
        this.differenceType = differenceType;
    }

    public String getDifferenceDesc() {
        return differenceDesc;
    }

    public void setDifferenceDesc(String differenceDesc) {
        this.differenceDesc = differenceDesc;
    }

    /**
     * Each item is a CompareFieldResultBo, a subclass of CompareRowFieldBo. Besides the row field
     * data, each item carries the compared values, the difference type and a description.
     */
    public List<CompareFieldResultBo> getDetailFieldList() {
        return detailFieldList;
    }

    public void setDetailFieldList(List<CompareFieldResultBo> detailFieldList) {
        this.detailFieldList = detailFieldList;
    }

    /**
     * rowPkId is typed Object and no conversion happens here, so comparing two ids relies on
     * equals of whatever type was stored.
     */
    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

}
