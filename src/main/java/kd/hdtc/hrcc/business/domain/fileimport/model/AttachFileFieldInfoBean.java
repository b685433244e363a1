/*
 * One attachment file of one record, as the attachment transfer packs it on export and restores
 * it on import: the entity and record it belongs to, the attachment field or panel key, the kind
 * of attachment (panel, attachment field or picture), the local file name in the package and the
 * original name, and the file's format, size, creator, creation time and description. It travels
 * inside the packet JSON, so it has a no-argument constructor and get/set pairs.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 附件字段文件信息
 */
public class AttachFileFieldInfoBean implements Serializable {

    private static final long serialVersionUID = -5321683532466541807L;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 数据主键
     */
    private Object dataPkId;

    /**
     * 分录行主键
     */
    private Object entryPkId;

    /**
     * 文件唯一标识
     */
    private String fileUid;

    /**
     * 附件字段（或附件面板）标识
     */
    private String filedNumber;

    /**
     * 附件类型：AttachmentPanel、Attachment、Picture
     */
    private String attachType;

    /**
     * 是否允许同名文件
     */
    private Boolean supportSame;

    /**
     * 包内文件名
     */
    private String fileName;

    /**
     * 原始文件名
     */
    private String sourceFileName;

    /**
     * 文件格式
     */
    private String format;

    /**
     * 文件大小
     */
    private Long size;

    /**
     * 创建人ID
     */
    private Long createMen;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 创建人名称
     */
    private String createName;

    /**
     * 描述
     */
    private String desc;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public void setDataPkId(Object dataPkId) {
        this.dataPkId = dataPkId;
    }

    public Object getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(Object entryPkId) {
        this.entryPkId = entryPkId;
    }

    public String getFileUid() {
        return fileUid;
    }

    public void setFileUid(String fileUid) {
        this.fileUid = fileUid;
    }

    public String getFiledNumber() {
        return filedNumber;
    }

    public void setFiledNumber(String filedNumber) {
        this.filedNumber = filedNumber;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public Boolean getSupportSame() {
        return supportSame;
    }

    public void setSupportSame(Boolean supportSame) {
        this.supportSame = supportSame;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getCreateMen() {
        return createMen;
    }

    public void setCreateMen(Long createMen) {
        this.createMen = createMen;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
