/*
 * How a set item opens its business page: an optional form to show instead of the entity, the
 * open type ("LIST" opens a filtered list, anything else the form), the list form id, and the
 * default filter of the list, either as simple field filters (ANDed) or as the JSON of a filter
 * condition, which wins when present.
 */
package kd.hdtc.hrcc.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * 实体打开参数
 */
public class EntityOpenParam implements Serializable {

    private static final long serialVersionUID = 7402906224393618305L;

    /**
     * 替代打开的单据标识
     */
    private String showBillFormId;

    /**
     * 打开方式：LIST、FORM
     */
    private String openType;

    /**
     * 列表表单标识
     */
    private String formId;

    /**
     * 简单过滤条件
     */
    private List<SetItemFilterParam> filterParamList;

    /**
     * 过滤条件JSON
     */
    private String filterConfigJsonStr;

    public String getShowBillFormId() {
        return showBillFormId;
    }

    public void setShowBillFormId(String showBillFormId) {
        this.showBillFormId = showBillFormId;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<SetItemFilterParam> getFilterParamList() {
        return filterParamList;
    }

    public void setFilterParamList(List<SetItemFilterParam> filterParamList) {
        this.filterParamList = filterParamList;
    }

    public String getFilterConfigJsonStr() {
        return filterConfigJsonStr;
    }

    public void setFilterConfigJsonStr(String filterConfigJsonStr) {
        this.filterConfigJsonStr = filterConfigJsonStr;
    }
}
