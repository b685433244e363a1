/*
 * A reference from an exported HR config item to system configuration data: the number of the
 * referenced base-data entity, the ids of its records that are not preset, and the number of the
 * config item that refers to them. Kept in MainEntityBo and written into the packet JSON.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.Set;

/**
 * 系统配置项数据BO
 */
public class SysConfItemBo implements Serializable {

    private static final long serialVersionUID = 4170390512236911736L;

    /**
     * 引用方配置项实体编码
     */
    private String parentEntityNum;

    /**
     * 被引用的基础资料实体编码
     */
    private String confItemEntityNumber;

    /**
     * 非预置数据ID
     */
    private Set<Object> idValSet;

    public String getParentEntityNum() {
        return parentEntityNum;
    }

    public void setParentEntityNum(String parentEntityNum) {
        this.parentEntityNum = parentEntityNum;
    }

    public String getConfItemEntityNumber() {
        return confItemEntityNumber;
    }

    public void setConfItemEntityNumber(String confItemEntityNumber) {
        this.confItemEntityNumber = confItemEntityNumber;
    }

    public Set<Object> getIdValSet() {
        return idValSet;
    }

    public void setIdValSet(Set<Object> idValSet) {
        this.idValSet = idValSet;
    }
}
