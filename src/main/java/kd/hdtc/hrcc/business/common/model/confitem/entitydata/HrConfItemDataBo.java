/*
 * An entity number with the ids of configuration records of that entity (config tree nodes,
 * config items, relation-entity configs) that must travel with a packet. setEntityNumber returns
 * this so that the id list can be set in the same statement.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;
import java.util.List;

/**
 * HR配置项自身数据BO
 */
public class HrConfItemDataBo implements Serializable {

    private static final long serialVersionUID = -1742651846137036913L;

    private String entityNumber;

    private List<Long> idList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public HrConfItemDataBo setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }
}
