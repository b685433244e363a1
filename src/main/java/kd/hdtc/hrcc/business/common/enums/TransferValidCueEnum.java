/*
 * Supplies the localized message templates reported when transfer-configuration checks fail. Each
 * constant wraps a supplier that calls ResManager.loadKDString with its own resource key and the
 * Chinese default text. Because the lookup runs inside the supplier, no text is fixed when the
 * enum loads; every getValidCue call runs it again. The templates carry numbered placeholders that
 * callers fill in, and the enum itself never formats anything.
 */
package kd.hdtc.hrcc.business.common.enums;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;

/**
 * 功能描述：传输配置提示语枚举
 **/
public enum TransferValidCueEnum {

    /* 基础资料F7 */
    CONF_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}，引用基础资料“{3}”的数据：{4}不存在，请检查。", "TransferValidCueEnum_0", "hdtc-hrcc-business", new Object[0])),

    /* 组织F7 */
    CONF_F7_CTR(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}，创建组织、使用组织在所属管理视图不存在，请检查。", "TransferValidCueEnum_1", "hdtc-hrcc-business", new Object[0])),

    /* 基础资料多选F7 */
    CONF_MUL_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}，引用多选基础资料“{3}”的数据：{4}不存在，请检查。", "TransferValidCueEnum_2", "hdtc-hrcc-business", new Object[0])),

    /* 分录基础资料F7 */
    CONF_ENTRY_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}，分录“{3}”的数据id：{4}，引用基础资料“{5}”的数据：{6}不存在，请检查。", "TransferValidCueEnum_3", "hdtc-hrcc-business", new Object[0])),

    /* 分录多选F7 */
    CONF_ENTRY_MUL_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}，分录“{3}”的数据标识：{4}，引用多选基础资料“{5}”的数据：{6}不存在，请检查。", "TransferValidCueEnum_4", "hdtc-hrcc-business", new Object[0])),

    /* 关联实体基础资料F7 */
    REL_ENTITY_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的关联实体：“{3}”的数据标识{4}，引用基础资料“{5}”的数据：{6}不存在，请检查。", "TransferValidCueEnum_5", "hdtc-hrcc-business", new Object[0])),

    /* 关联实体组织F7 */
    REL_ENTITY_F7_CTR(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的关联实体：“{3}”的数据标识{4}，创建组织、使用组织在所属管理视图不存在，请检查。", "TransferValidCueEnum_6", "hdtc-hrcc-business", new Object[0])),

    /* 关联实体多选F7 */
    REL_ENTITY_MUL_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的关联实体：“{3}”的数据标识{4}，引用多选基础资料“{5}”的数据标识：{6}不存在，请检查。", "TransferValidCueEnum_7", "hdtc-hrcc-business", new Object[0])),

    /* 关联实体分录基础资料F7 */
    REL_ENTITY_ENTRY_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的关联实体“{3}”的数据标识：{4}，分录“{5}”的数据id：{6}，引用基础资料“{7}”的数据：{8}不存在，请检查。", "TransferValidCueEnum_8", "hdtc-hrcc-business", new Object[0])),

    /* 关联实体分录多选F7 */
    REL_ENTITY_ENTRY_MUL_F7(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的关联实体“{3}”数据标识：{4}，分录“{5}”的数据id：{6}，引用多选基础资料“{7}”的数据：{8}不存在，请检查。", "TransferValidCueEnum_9", "hdtc-hrcc-business", new Object[0])),

    /* 后置服务 */
    POST_MICROSERVICE(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的后置服务{3}，请检查。","TransferValidCueEnum_10", "hdtc-hrcc-business", new Object[0])),

    /* 依赖递归级数超出极限 */
    RECURSION_DEPTH_EXCEEDED_LIMIT(() -> ResManager.loadKDString("配置项依赖查询递归深度超出极限，当前配置项实体编码：{0}，级限大小：：{1}，当前递归深度：：{2}，请检查。","TransferValidCueEnum_11", "hdtc-hrcc-business", new Object[0])),

    /* 传输配置项不能同步 */
    NOT_ALL_HIS_CONF_ITEM_REL(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}，{3}，不能同步，请检查。","TransferValidCueEnum_12", "hdtc-hrcc-business", new Object[0])),

    /* 传输配置关联项不能同步 */
    NOT_ALL_HIS_CONF_ITEM_REL_ENTITY_REL(() -> ResManager.loadKDString("配置项实体：{0}，数据id：{1}，数据标识：{2}的关联的实体：{3}，的数据标识{4}，{5}，不能同步，请检查。","TransferValidCueEnum_13", "hdtc-hrcc-business", new Object[0])),

    /* 通用微服务接口异常 */
    COMMON_MICRO_ERROR(() -> ResManager.loadKDString("传输配置通用微服务接口异常，请联系管理员。","TransferValidCueEnum_14", "hdtc-hrcc-business", new Object[0])),

    /* 配置项实体未配置传输配置项或配置项禁用 */
    CONFIG_ITEM_NOT_EXIST(() -> ResManager.loadKDString("实体：{0}未配置传输配置项或配置项被禁用，请于【HR交付工具云】-【HR配置中心】-【跨环境传输中心】-【传输配置方案】页面检查配置项可用性。","TransferValidCueEnum_15", "hdtc-hrcc-business", new Object[0])),

    /* 实体不存在可传输数据 */
    CONFIG_ITEM_DATA_NOT_CAN_PACKAGED(() -> ResManager.loadKDString("实体：{0}不存在可传输数据，请于实体业务页面检查业务数据状态。","TransferValidCueEnum_16", "hdtc-hrcc-business", new Object[0])),
    /**
     * The semicolon closes the constant list. Keys run TransferValidCueEnum_0 to
     * TransferValidCueEnum_16 in order, so a new constant goes above this line with the next
     * unused key.
     */
    ;
    /**
     * Set only by the constructor and read only by getValidCue, so each constant keeps the one
     * lookup it was declared with.
     */
    private Supplier<String> validCueSupplier;

    /**
     * Enum constructors are implicitly private, so this runs once per constant when the enum class
     * is initialized.
     */
    TransferValidCueEnum(Supplier<String> validCueSupplier) {
        this.validCueSupplier = validCueSupplier;
    }

    /**
     * Returns the raw template with its placeholders unfilled. For example, CONF_F7 needs values
     * for {0} to {4}: entity, data id, data identifier, referenced basedata name and the missing
     * data. COMMON_MICRO_ERROR has no placeholders.
     */
    public String getValidCue() {
        // No result is cached, so repeated calls repeat the resource lookup.
        return this.validCueSupplier.get();
    }

}
