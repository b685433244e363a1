/*
 * Carries the filter inputs for one reference (F7) field of an entity: the main and referenced
 * entity identifiers, the field name, and the id and number value lists collected for it, all held
 * as plain state set by callers.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体的前置F7字段为搜索范围过滤条件业务参数模型
 */
public class EntityRelF7FilterParamBo {
    /**
     * 实体标识
     */
    private String mainEntityNumber;
    /**
     * 前置F7实体
     */
    private String relEntityNumber;
    /**
     * 前置F7字段的关联实体id值集合
     */
    private List<Object> idList = new ArrayList<>(10);
    /**
     * 前置F7字段的关联实体标识编码值集合
     */
    private List<String> numberList = new ArrayList<>(10);
    /**
     * 前置f7字段
     */
    private String relFieldName;

    public EntityRelF7FilterParamBo() {
    }

    /**
     * Leaves mainEntityNumber null; the id and number lists start empty and are filled by callers
     * through the getters.
     */
    public EntityRelF7FilterParamBo(String relEntityNumber, String relFieldName) {
        this.relEntityNumber = relEntityNumber;
        this.relFieldName = relFieldName;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public List<Object> getIdList() {
        return idList;
    }

    /**
     * Swaps the list reference, so the caller's list becomes the one later getters return; null is
     * stored as is.
     */
    public void setIdList(List<Object> idList) {
        this.idList = idList;
    }

    public List<String> getNumberList() {
        return numberList;
    }

    public void setNumberList(List<String> numberList) {
        this.numberList = numberList;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public String getRelFieldName() {
        return relFieldName;
    }

    public void setRelFieldName(String relFieldName) {
        this.relFieldName = relFieldName;
    }
}
