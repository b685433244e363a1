/*
 * One base-data control table of an exported entity (the tables named after the entity's main
 * table with the suffixes of TransferCtrExtEnum) together with the INSERT script generated for
 * the exported ids. On import the ids inside the script are rewritten to the target environment's
 * ids and the script is run on the entity's route. It travels inside the packet JSON, so it has a
 * no-argument constructor and get/set pairs.
 */
package kd.hdtc.hrcc.business.common.model.confitem.entitydata;

import java.io.Serializable;

/**
 * 控制策略关联表BO
 */
public class CtrlRelTableBo implements Serializable {

    private static final long serialVersionUID = -6086329470254734152L;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 数据库路由
     */
    private String dbRouteKey;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 插入脚本
     */
    private String ksql;

    /**
     * 关联实体数据ID的字段
     */
    private String ctrEntityField;

    public CtrlRelTableBo() {

    }

    public CtrlRelTableBo(String entityNumber, String appId, String dbRouteKey) {
        this.entityNumber = entityNumber;
        this.appId = appId;
        this.dbRouteKey = dbRouteKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getKsql() {
        return ksql;
    }

    public void setKsql(String ksql) {
        this.ksql = ksql;
    }

    public String getCtrEntityField() {
        return ctrEntityField;
    }

    public void setCtrEntityField(String ctrEntityField) {
        this.ctrEntityField = ctrEntityField;
    }
}
