/*
 * Holds the parameters for syncing one entity's row data. At construction it checks each given
 * row's primary key against a set of keys whose business checks failed. It keeps only the passing
 * rows and records their keys in a second set. It also builds a backup SQL file name from the
 * entity identifier and the creation time, and prepares a local backup directory when at least one
 * row is passed. The remaining flags and sets are plain state that callers fill in and read back
 * later.
 */
package kd.hdtc.hrcc.business.common.model.confitem.params;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.hdtc.hrcc.business.common.model.confitem.entitydata.CtrlRelTableBo;
import kd.hdtc.hrcc.business.common.model.confitem.entitydata.RowDataBo;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 * 配置项同步实体数据业务参数模型
 */
public class ConfigItemSyncEntityDataBo {

    /**
     * Stored as given by the constructor or setter; only its getter reads it back.
     */
    private String confEntityNumber;
    /**
     * 实体标识
     */
    private String entityNumber;
    /**
     * 行数据
     */
    private List<RowDataBo> entityRowDataBoList = new ArrayList<>(10);
    /**
     * 控制表数据-排除不同步的数据
     */
    private List<CtrlRelTableBo> entityCtrlRelTableBoList;
    /**
     * 所有业务参数异常的行数据id集合
     */
    private Set<Object> allValidFailRowDataPkIdSet;
    /**
     * 所有业务参数正常的行数据id集合
     */
    private final Set<Object> allValidSuccessRowDataPkIdSet = new HashSet<>(16);
    /**
     * 同步实体的字段是否需要对比历史
     */
    private Boolean isNeedAllHis;
    /**
     * 当前时间
     */
    private final Date nowDate = DateTimeUtils.getNowDateTime();
    /**
     * yyyyMMddHHmmss
     */
    private static final String yyyyMmDdHhMmSsPure = "yyyyMMddHHmmss";

    /**
     * 备份实体sql文件名
     */
    private String bakEntitySqlFileName;
    /**
     * 备份路径
     */
    private String bakFilePath;

    /**
     * 是否需要上传文件 默认不需要
     */
    private boolean isCanUploadSqlFile = false;

    /**
     * 是否含有关联实体
     */
    private Boolean isRelEntity = Boolean.FALSE;
    /**
     * 分录和序时簿是否存在数据库脚本
     */
    private Boolean entryPartSuccess = Boolean.FALSE;

    /**
     * 关联字段
     */
    private Set<String> relFieldSet = new HashSet<>(16);

    private String entityKeyFields;

    /**
     * Leaves the identifiers, failure set and control list null, and the row list and success set
     * empty. The backup file name and backup path also stay null, because neither has a setter.
     */
    public ConfigItemSyncEntityDataBo() {
    }

    /**
     * The failure set must be non-null whenever the row list is non-empty, because initData checks
     * every row key against it.
     */
    public ConfigItemSyncEntityDataBo(String confEntityNumber, String entityNumber,
        List<RowDataBo> entityRowDataBoList, List<CtrlRelTableBo> entityCtrlRelTableBoList,
        Set<Object> allValidFailRowDataPkIdSet) {
        this.confEntityNumber = confEntityNumber;
        this.entityNumber = entityNumber;
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
        this.allValidFailRowDataPkIdSet = allValidFailRowDataPkIdSet;
        // nowDate is a field initializer, so it is already set when this runs and the name
        // reflects construction time. For example, entity "abc" yields "abc_" followed by the
        // formatted stamp and ".sql".
        this.bakEntitySqlFileName = getBakDataSqlFileName(entityNumber);
        // Rows are copied into this object's own list rather than kept by reference, so later
        // changes to the caller's list are not seen here.
        initData(entityRowDataBoList);
    }

    private void initData(List<RowDataBo> entityRowDataBoList) {
        // With a null or empty row list the method returns before computing the backup path, so
        // bakFilePath stays null and no directory is created.
        if (CollectionUtils.isEmpty(entityRowDataBoList)) {
            return;
        }
        for (RowDataBo rowDataBo : entityRowDataBoList) {
            Object pkId = rowDataBo.getPkId();
            // A row whose key is in the failure set is dropped entirely; every other row is kept
            // and its key is added to the success set. Example: keys 1, 2, 3 with failure set {2}
            // keep rows 1 and 3 and give success set {1, 3}. Two passing rows with the same key
            // are both kept in the list, while the set holds that key once.
            if (allValidFailRowDataPkIdSet.contains(pkId)) {
                continue;
            }
            allValidSuccessRowDataPkIdSet.add(pkId);
            this.entityRowDataBoList.add(rowDataBo);
        }
        // 计算备份路径
        bakFilePath=FileUtils.generateLocalPath();
        //创建目录
        FileUtils.checkAndCreateDir(bakFilePath);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<RowDataBo> getEntityRowDataBoList() {
        return entityRowDataBoList;
    }

    /**
     * Replacing the list here does not update the success key set, which only reflects the rows
     * filtered in the constructor.
     */
    public void setEntityRowDataBoList(List<RowDataBo> entityRowDataBoList) {
        this.entityRowDataBoList = entityRowDataBoList;
    }

    public List<CtrlRelTableBo> getEntityCtrlRelTableBoList() {
        return entityCtrlRelTableBoList;
    }

    public void setEntityCtrlRelTableBoList(List<CtrlRelTableBo> entityCtrlRelTableBoList) {
        this.entityCtrlRelTableBoList = entityCtrlRelTableBoList;
    }

    public Set<Object> getAllValidFailRowDataPkIdSet() {
        return allValidFailRowDataPkIdSet;
    }

    public void setAllValidFailRowDataPkIdSet(Set<Object> allValidFailRowDataPkIdSet) {
        this.allValidFailRowDataPkIdSet = allValidFailRowDataPkIdSet;
    }

    /**
     * Returns null until setNeedAllHis is called, since the field has no default; unboxing the
     * result directly would then throw.
     */
    public Boolean getNeedAllHis() {
        return isNeedAllHis;
    }

    public void setNeedAllHis(Boolean needAllHis) {
        isNeedAllHis = needAllHis;
    }

    public String getConfEntityNumber() {
        return confEntityNumber;
    }

    public void setConfEntityNumber(String confEntityNumber) {
        this.confEntityNumber = confEntityNumber;
    }

    /**
     * 备份实体空数据sql文件名 实体标识_当前时间.sql
     *
     * @param entityNumber 实体标识
     * @return 备份实体空数据sql文件名
     */
    private String getBakDataSqlFileName(String entityNumber) {
        // Formats the shared nowDate, so every name built by one instance carries the same stamp.
        String dataFormat = DateTimeUtils.format(nowDate, yyyyMmDdHhMmSsPure);
        return entityNumber + "_" + dataFormat + ".sql";
    }

    public String getBakEntitySqlFileName() {
        return bakEntitySqlFileName;
    }

    public String getBakFilePath() {
        return bakFilePath;
    }

    /**
     * Returns the live final set, so changes made through it are seen by every other holder of
     * this object.
     */
    public Set<Object> getAllValidSuccessRowDataPkIdSet() {
        return allValidSuccessRowDataPkIdSet;
    }

    public boolean isCanUploadSqlFile() {
        return isCanUploadSqlFile;
    }

    public void setCanUploadSqlFile(boolean canUploadSqlFile) {
        isCanUploadSqlFile = canUploadSqlFile;
    }

    public Boolean getRelEntity() {
        return isRelEntity;
    }

    public void setRelEntity(Boolean relEntity) {
        isRelEntity = relEntity;
    }

    public Set<String> getRelFieldSet() {
        return relFieldSet;
    }

    /**
     * Replaces the default empty set; passing null makes the getter return null.
     */
    public void setRelFieldSet(Set<String> relFieldSet) {
        this.relFieldSet = relFieldSet;
    }

    public String getEntityKeyFields() {
        return entityKeyFields;
    }

    public void setEntityKeyFields(String entityKeyFields) {
        this.entityKeyFields = entityKeyFields;
    }

    public Boolean getEntryPartSuccess() {
        return entryPartSuccess;
    }

    public void setEntryPartSuccess(Boolean entryPartSuccess) {
        this.entryPartSuccess = entryPartSuccess;
    }
}
