/*
 * Constants of the set-item import tool. levelMap gives, for each group level of an import row,
 * the word that starts the names of that level's fields (<word>levelgroupnumber and
 * <word>levelgroupname). It iterates in ascending level order, because each level's groups are
 * built under the groups of the level before.
 */
package kd.hdtc.hrcc.common.constants;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * 设置项工具常量类
 */
public interface SetItemToolConstants {

    /**
     * 层级 -> 字段前缀：一级 one、二级 two、三级 three、四级 four
     */
    Map<Integer, String> levelMap = ImmutableMap.of(1, "one", 2, "two", 3, "three", 4, "four");
}
