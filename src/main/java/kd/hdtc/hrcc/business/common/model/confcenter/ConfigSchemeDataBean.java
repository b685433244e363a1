/*
 * Carries a configuration code id together with its total scene count and finished scene count, as
 * a plain mutable holder with no logic of its own.
 */
package kd.hdtc.hrcc.business.common.model.confcenter;

/**
 * 配置方案数据Bean
 *
 */
public class ConfigSchemeDataBean {
    /**
     * 配置码ID
     */
    private Long id;

    /**
     * 场景总数
     */
    private Integer sceneCount;

    /**
     * 已完成场景个数
     */
    private Long finishSceneCount;

    /**
     * Gets the value of id.
     *
     * @return the value of id
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the new value for id.
     *
     * @param id new value for id
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Gets the value of sceneCount.
     *
     * @return the value of sceneCount
     */
    public Integer getSceneCount() {
        return sceneCount;
    }

    /**
     * Sets the new value for sceneCount.
     *
     * @param sceneCount new value for sceneCount
     */
    public void setSceneCount(Integer sceneCount) {
        this.sceneCount = sceneCount;
    }

    /**
     * Gets the value of finishSceneCount.
     *
     * @return the value of finishSceneCount
     */
    public Long getFinishSceneCount() {
        return finishSceneCount;
    }

    /**
     * Sets the new value for finishSceneCount.
     *
     * @param finishSceneCount new value for finishSceneCount
     */
    public void setFinishSceneCount(Long finishSceneCount) {
        this.finishSceneCount = finishSceneCount;
    }

    /**
     * Leaves sceneCount and finishSceneCount null, so unboxing either one before it is set throws
     * NullPointerException.
     */
    public ConfigSchemeDataBean(Long id) {
        this.id = id;
    }

    /**
     * Sets all three fields. The total is an Integer but the finished count is a Long, so
     * comparing them needs an explicit conversion, such as longValue() on both.
     */
    public ConfigSchemeDataBean(Long id, Integer sceneCount, Long finishSceneCount) {
        this.id = id;
        this.sceneCount = sceneCount;
        this.finishSceneCount = finishSceneCount;
    }
}
