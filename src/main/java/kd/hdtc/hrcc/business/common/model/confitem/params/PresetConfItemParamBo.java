/*
 * One preset config item to publish to the transfer platform: its fixed id, its name (already
 * localized), its number (the entity number, also used as the item's page number), its order
 * value, its key fields and the id and number of the tree node it belongs to.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.io.Serializable;

/**
 * 预置配置项参数
 */
public class PresetConfItemParamBo implements Serializable {

    private static final long serialVersionUID = 2590411567305969735L;

    private Long pkId;

    private String name;

    private String number;

    private String orderField;

    private String keyFields;

    private Long groupId;

    private String groupNumber;

    public PresetConfItemParamBo(Long pkId, String name, String number, String orderField, String keyFields,
                                 Long groupId, String groupNumber) {
        this.pkId = pkId;
        this.name = name;
        this.number = number;
        this.orderField = orderField;
        this.keyFields = keyFields;
        this.groupId = groupId;
        this.groupNumber = groupNumber;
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

    public String getOrderField() {
        return orderField;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getGroupNumber() {
        return groupNumber;
    }
}
