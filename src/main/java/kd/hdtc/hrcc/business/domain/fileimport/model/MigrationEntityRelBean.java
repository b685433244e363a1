/*
 * One row of the migration entity mapping: files of a source entity's field go to a target
 * entity's field.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 迁移实体映射关系
 */
public class MigrationEntityRelBean {

    private final String tarEntityNumber;

    private final String tarFieldNumber;

    private final String srcEntityNumber;

    private final String srcFieldNumber;

    public MigrationEntityRelBean(String tarEntityNumber, String tarFieldNumber, String srcEntityNumber, String srcFieldNumber) {
        this.tarEntityNumber = tarEntityNumber;
        this.tarFieldNumber = tarFieldNumber;
        this.srcEntityNumber = srcEntityNumber;
        this.srcFieldNumber = srcFieldNumber;
    }

    public String getTarEntityNumber() {
        return tarEntityNumber;
    }

    public String getTarFieldNumber() {
        return tarFieldNumber;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public String getSrcFieldNumber() {
        return srcFieldNumber;
    }
}
