/*
 * Holds the comparison result of one row: per-field details, the core fields from each side, the
 * difference type and explanation, and the row's primary key. coreFieldNumberSet names which field
 * keys count as core. It and rowPkId carry @JsonIgnore, so Jackson leaves both out of serialized
 * output. The lists start as empty mutable ArrayLists and are returned by reference.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 比较结果pojo对象
 *
 */
public class CompareRowResultBo implements Serializable {

    private static final long serialVersionUID = 4561329179579977563L;

    /**
     * 核心字段编码
     */
    @JsonIgnore
    private Set<String> coreFieldNumberSet = ImmutableSet.of("id", "number",
            "name", "name.zh_CN");

    /**
     * 对比的详情字段信息
     */
    private List<CompareFieldResultBo> detailFieldList = new ArrayList<>(10);

    /**
     * 原始核心字段信息
     */
    private List<CompareRowFieldBo> curCoreFieldBoList = new ArrayList<>(10);

    /**
     * 目标核心字段信息
     */
    private List<CompareRowFieldBo> tarCoreFieldBoList = new ArrayList<>(10);

    /**
     * 差异类型
     */
    private String differenceType;

    /**
     * 差异说明
     */
    private String diffExplain;

    /**
     * 比较行的主键ID
     */
    @JsonIgnore
    private Object rowPkId;

    public CompareRowResultBo() {

    }

    /**
     * 组装比较结果
     *
     * @param rowPkId 行主键ID
     */
    public CompareRowResultBo( Object rowPkId) {
        // Sets only rowPkId; the lists start empty, and differenceType and diffExplain stay null.
        this.rowPkId = rowPkId;
    }

    public String getDifferenceType() {
        return differenceType;
    }

    public void setDifferenceType(String differenceType) {
        this.differenceType = differenceType;
    }

    public String getDiffExplain() {
        return diffExplain;
    }

    public void setDiffExplain(String diffExplain) {
        this.diffExplain = diffExplain;
    }

    public List<CompareFieldResultBo> getDetailFieldList() {
        return detailFieldList;
    }

    public void setDetailFieldList(List<CompareFieldResultBo> detailFieldList) {
        this.detailFieldList = detailFieldList;
    }

    /**
     * The current-side and target-side core fields are kept in two separate lists, both mutable
     * and returned by reference.
     */
    public List<CompareRowFieldBo> getCurCoreFieldBoList() {
        return curCoreFieldBoList;
    }

    public void setCurCoreFieldBoList(List<CompareRowFieldBo> curCoreFieldBoList) {
        this.curCoreFieldBoList = curCoreFieldBoList;
    }

    public List<CompareRowFieldBo> getTarCoreFieldBoList() {
        return tarCoreFieldBoList;
    }

    public void setTarCoreFieldBoList(List<CompareRowFieldBo> tarCoreFieldBoList) {
        this.tarCoreFieldBoList = tarCoreFieldBoList;
    }

    /**
     * By default this returns an immutable Guava set of "id", "number", "name" and "name.zh_CN".
     * Calling add or remove on it throws UnsupportedOperationException, so a different set must be
     * passed to setCoreFieldNumberSet.
     */
    public Set<String> getCoreFieldNumberSet() {
        return coreFieldNumberSet;
    }

    public void setCoreFieldNumberSet(Set<String> coreFieldNumberSet) {
        this.coreFieldNumberSet = coreFieldNumberSet;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public void setRowPkId(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

}
