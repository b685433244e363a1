/*
 * One entry of a preset pack scheme: the entry id, the config item id and entity number, and the
 * export filter "fieldName compareType '0'" with its display text.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.io.Serializable;

/**
 * 预置打包方案分录参数
 */
public class PackSchemeEntryParamBo implements Serializable {

    /**
     * Fixed so that instances serialized earlier can still be read back; changing it makes Java
     * serialization reject them.
     */
    private static final long serialVersionUID = -8305870530962853127L;

    /**
     * Boxed Long, so it stays null until set; unboxing it to long before then throws a
     * NullPointerException.
     */
    private Long schemeEntryId;

    private Long schemeItemId;

    private String itemNumber;

    /**
     * This class never derives this text from fieldName and compareType, so a caller that changes
     * either must set this too.
     */
    private String exprTran;

    /**
     * Stored exactly as given; no operator list is checked here.
     */
    private String compareType;

    private String fieldName;

    public Long getSchemeEntryId() {
        return schemeEntryId;
    }

    public void setSchemeEntryId(Long schemeEntryId) {
        this.schemeEntryId = schemeEntryId;
    }

    public Long getSchemeItemId() {
        return schemeItemId;
    }

    public void setSchemeItemId(Long schemeItemId) {
        this.schemeItemId = schemeItemId;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
