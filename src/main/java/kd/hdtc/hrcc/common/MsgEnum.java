/*
 * Holder of the product's localized message enums. BizModeMsgEnum gives the texts of the config
 * item business code: each constant looks its text up through ResManager when get is called.
 */
package kd.hdtc.hrcc.common;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提示语枚举
 */
public final class MsgEnum {

    private MsgEnum() {
    }

    /**
     * 配置项业务提示语
     */
    public enum BizModeMsgEnum {
        /**
         * Message of the exception thrown when a batch delete of config items fails.
         */
        DEL_CONFIG_ITEM_FAIL_TIP(() -> ResManager.loadKDString("删除配置项失败。", "BizModeMsgEnum_0", "hdtc-hrcc-common", new Object[0])),
        /**
         * The next six build one sentence per incomplete relation row: ENTITY_NAME_TIP, the entity
         * name, CORRESPOND_TIP, the quoted missing items joined by "、", then IS_EMPTY_TIP.
         */
        ENTITY_NAME_TIP(() -> ResManager.loadKDString("实体", "BizModeMsgEnum_1", "hdtc-hrcc-common", new Object[0])),
        CORRESPOND_TIP(() -> ResManager.loadKDString("对应的", "BizModeMsgEnum_2", "hdtc-hrcc-common", new Object[0])),
        ENTITY_FIELD_TIP(() -> ResManager.loadKDString("实体字段", "BizModeMsgEnum_3", "hdtc-hrcc-common", new Object[0])),
        REL_ENTITY_NAME_TIP(() -> ResManager.loadKDString("关联实体", "BizModeMsgEnum_4", "hdtc-hrcc-common", new Object[0])),
        REL_ENTITY_FIELD_TIP(() -> ResManager.loadKDString("关联实体字段", "BizModeMsgEnum_5", "hdtc-hrcc-common", new Object[0])),
        IS_EMPTY_TIP(() -> ResManager.loadKDString("不能为空。", "BizModeMsgEnum_6", "hdtc-hrcc-common", new Object[0])),
        /**
         * Put into the reply's msg when a remote call fails with a NullPointerException.
         */
        UNKNOWN_ERROR(() -> ResManager.loadKDString("未知错误。", "BizModeMsgEnum_7", "hdtc-hrcc-common", new Object[0]));

        private final Supplier<String> msg;

        BizModeMsgEnum(Supplier<String> msg) {
            this.msg = msg;
        }

        public String get() {
            return msg.get();
        }
    }
}
