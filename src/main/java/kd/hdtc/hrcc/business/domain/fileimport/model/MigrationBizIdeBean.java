/*
 * What the migration rows of one target entity supply to identify their business records: one
 * field bean per field they name (with all values seen), and, once the rows were found to match
 * the configuration, the configuration's key fields in order.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 迁移数据业务唯一标识信息（按实体）
 */
public class MigrationBizIdeBean {

    /**
     * 目标实体编码
     */
    private final String entityNumber;

    /**
     * 迁移数据提供的字段及其值
     */
    private final List<MigrationFieldBean> migrationFieldBeanList = new ArrayList<>(10);

    /**
     * 场景配置的主键字段
     */
    private LinkedHashSet<String> keyFieldSet;

    public MigrationBizIdeBean(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<MigrationFieldBean> getMigrationFieldBeanList() {
        return migrationFieldBeanList;
    }

    public LinkedHashSet<String> getKeyFieldSet() {
        return keyFieldSet;
    }

    public void setKeyFieldSet(LinkedHashSet<String> keyFieldSet) {
        this.keyFieldSet = keyFieldSet;
    }
}
