/*
 * Stand-in for the HR platform's data status of history versions, as stored in the "datastatus"
 * field: "1" marks the effecting version.
 */
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {

    EFFECTING("1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
