/*
 * Extends the row field data with the two values being compared and the difference type and
 * description found for them. Both values are held as Object, so any type is stored without
 * conversion.
 */
package kd.hdtc.hrcc.business.common.model.confitem.compare;

import java.io.Serializable;

/**
 * 比较字段结果pojo对象
 *
 */
public class CompareFieldResultBo extends CompareRowFieldBo implements Serializable {

    private static final long serialVersionUID = 7179437882736800452L;

    /**
     * The value paired with curValue in the comparison; it is set through the four-argument
     * constructor or setTarValue.
     */
    private Object tarValue;

    /**
     * 当前实体字段值
     */
    private Object curValue;

    /**
     * 差异类型
     */
    private String diffType;

    /**
     * 差异说明
     */
    private String describe;

    public CompareFieldResultBo() {

    }

    public CompareFieldResultBo(String fieldName, String fieldKey, Object curValue, Object tarValue) {
        // fieldName and fieldKey are passed to the superclass constructor in that order; diffType
        // and describe stay null until set.
        super(fieldName, fieldKey);
        this.curValue = curValue;
        this.tarValue = tarValue;
    }

    public Object getTarValue() {
        return tarValue;
    }

    public void setTarValue(Object tarValue) {
        this.tarValue = tarValue;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getDiffType() {
        return diffType;
    }

    public void setDiffType(String diffType) {
        this.diffType = diffType;
    }

    public Object getCurValue() {
        return curValue;
    }

    public void setCurValue(Object curValue) {
        this.curValue = curValue;
    }
}
