/*
 * Describes one microservice configured on a config item or on a relation entity: its service
 * type (packaging, validation/conversion or post-sync), the cloud, app and service that host it,
 * the method to call, how many rows to send per call and a description used in messages. It is
 * copied from a record of the microservice configuration entity (hrcc_microserviceconf), written
 * into the packet as a JSON array and read back from it, so it is a plain bean as well.
 */
package kd.hdtc.hrcc.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配置项微服务信息
 */
public class ConfItemMicroserviceInfo implements Serializable {

    private static final long serialVersionUID = 1906447233569130451L;

    /**
     * 微服务类型
     */
    private String serviceType;

    /**
     * 云编码
     */
    private String cloudNumber;

    /**
     * 应用编码
     */
    private String appNumber;

    /**
     * 微服务编码
     */
    private String serviceNumber;

    /**
     * 方法名
     */
    private String methodName;

    /**
     * 每批数量
     */
    private Integer batchCount;

    /**
     * 描述
     */
    private String description;

    public ConfItemMicroserviceInfo() {

    }

    /**
     * Copies the fields of one microservice configuration record.
     *
     * @param microservice 微服务配置数据
     */
    public ConfItemMicroserviceInfo(DynamicObject microservice) {
        this.serviceType = microservice.getString("servicetype");
        this.cloudNumber = microservice.getString("cloudnumber");
        this.appNumber = microservice.getString("appnumber");
        this.serviceNumber = microservice.getString("servicenumber");
        this.methodName = microservice.getString("methodname");
        this.batchCount = microservice.getInt("batchcount");
        this.description = microservice.getString("description");
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Integer getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(Integer batchCount) {
        this.batchCount = batchCount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
