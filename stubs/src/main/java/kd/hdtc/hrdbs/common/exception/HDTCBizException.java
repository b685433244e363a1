/*
 * Stand-in for the HR base library's business exception (unchecked). It always carries an error
 * code: the one given, or for a bare message the generic failure code with that message.
 */
package kd.hdtc.hrdbs.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hdtc.hrdbs.common.enums.EnumResponseCode;

public class HDTCBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public HDTCBizException(String message) {
        super(message);
        this.errorCode = new ErrorCode(EnumResponseCode.FAIL_500.getCode(), message);
    }

    public HDTCBizException(ErrorCode errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public HDTCBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
