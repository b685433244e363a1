/*
 * One preset node of the config tree to publish to the transfer platform: its fixed id, its name
 * (already localized), its number, its order value and the id of its parent node (0 for a root).
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.io.Serializable;

/**
 * 预置配置项树参数
 */
public class PresetConfTreeParamBo implements Serializable {

    private static final long serialVersionUID = -4473960584934851907L;

    private Long pkId;

    private String name;

    private String number;

    private String orderFieldVal;

    private Long parentId;

    public PresetConfTreeParamBo(Long pkId, String name, String number, String orderFieldVal, Long parentId) {
        this.pkId = pkId;
        this.name = name;
        this.number = number;
        this.orderFieldVal = orderFieldVal;
        this.parentId = parentId;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getOrderFieldVal() {
        return orderFieldVal;
    }

    public Long getParentId() {
        return parentId;
    }
}
