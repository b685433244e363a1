/*
 * The outcome of one sub-task of a running task: which sub-task and business record it concerns,
 * whether it succeeded (true until a deal service marks it failed) and its message. The results
 * are written back onto the task and handed to the sub-scene's end plug-ins.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.io.Serializable;

/**
 * 子任务执行结果
 */
public class FileImportSubTaskResultBean implements Serializable {

    private static final long serialVersionUID = 1190861738049862532L;

    /**
     * 业务实体编码
     */
    private String entityNumber;

    /**
     * 子任务id
     */
    private Long subTaskId;

    /**
     * 业务数据id
     */
    private Object dataPkId;

    /**
     * 是否成功
     */
    private Boolean success = Boolean.TRUE;

    /**
     * 执行信息
     */
    private String msg;

    public FileImportSubTaskResultBean(String entityNumber, Long subTaskId, Object dataPkId) {
        this.entityNumber = entityNumber;
        this.subTaskId = subTaskId;
        this.dataPkId = dataPkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public Object getDataPkId() {
        return dataPkId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
