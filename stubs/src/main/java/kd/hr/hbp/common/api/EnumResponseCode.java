/*
 * Stand-in for the HR platform's response codes: each constant carries its code text.
 */
package kd.hr.hbp.common.api;

public enum EnumResponseCode {

    FAIL_501("501");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
