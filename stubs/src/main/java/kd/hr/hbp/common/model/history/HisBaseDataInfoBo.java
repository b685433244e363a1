/*
 * Stand-in for the HR platform's history-control attribute of one reference field: which entity
 * and field it describes, the referenced entity, and whether the reference points at the business
 * object (so its current version is meant) rather than at one fixed version.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;

public class HisBaseDataInfoBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String propName;
    private String baseEntityNumber;
    private boolean bo;

    public HisBaseDataInfoBo() {
    }

    public HisBaseDataInfoBo(String entityNumber, String propName, String baseEntityNumber, boolean bo) {
        this.entityNumber = entityNumber;
        this.propName = propName;
        this.baseEntityNumber = baseEntityNumber;
        this.bo = bo;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getBaseEntityNumber() {
        return baseEntityNumber;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    public boolean isBo() {
        return bo;
    }

    public void setBo(boolean bo) {
        this.bo = bo;
    }
}
