/*
 * Service types of the microservices configured on a config item. The packaging and
 * validation/conversion types are listed in ConfigItemConstants.REL_F7_PACKAGE_VALID_CON_TYPE_SET
 * ("1", "2"); POST_SYNC marks the services called after a successful import.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 迁移微服务类型枚举
 */
public enum TransferMicroTypeEnum {

    /**
     * 同步后置处理
     */
    POST_SYNC("3");

    private final String type;

    TransferMicroTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
