/*
 * Constants of the config item transfer.
 */
package kd.hdtc.hrcc.common.constants;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * 配置项常量类
 */
public interface ConfigItemConstants {

    /**
     * Opens and closes the quoted list of missing relation fields in the relation-tree message.
     */
    String DOUBLE_QUOTATION_MARKS = "\"";

    /**
     * 迁移包关系字段支持校验的关联方式: the microservice service types used for special-field packaging
     * on export and for validation/conversion on import.
     */
    Set<String> REL_F7_PACKAGE_VALID_CON_TYPE_SET = ImmutableSet.of("1", "2");
}
