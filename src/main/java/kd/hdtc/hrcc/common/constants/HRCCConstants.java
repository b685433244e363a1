/*
 * General constants of the HR configuration centre: initial capacities of collections.
 */
package kd.hdtc.hrcc.common.constants;

/**
 * HR配置中心通用常量类
 */
public interface HRCCConstants {

    /**
     * 集合初始容量
     */
    int LIST_SIZE = 10;

    /**
     * Map初始容量
     */
    int MAP_SIZE = 16;
}
