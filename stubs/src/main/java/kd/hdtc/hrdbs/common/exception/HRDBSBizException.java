/*
 * Stand-in for the HR base library's data-service exception (unchecked), raised with a message.
 */
package kd.hdtc.hrdbs.common.exception;

import kd.bos.exception.KDBizException;

public class HRDBSBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public HRDBSBizException(String message) {
        super(message);
    }
}
