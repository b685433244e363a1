/*
 * Stand-in for the HR base library's response codes: each constant carries the code text that
 * error codes and results are tagged with.
 */
package kd.hdtc.hrdbs.common.enums;

public enum EnumResponseCode {

    /** Generic failure; the code of base-library exceptions built from a bare message. */
    FAIL_500("500"),
    FAIL_501("501");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
