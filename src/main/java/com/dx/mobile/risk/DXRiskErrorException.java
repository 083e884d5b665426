/*
 * Unchecked exception the SDK throws to callers, carrying a message and optionally the underlying
 * cause.
 */
package com.dx.mobile.risk;

/**
 * SDK 对外抛出的异常
 */
public class DXRiskErrorException extends RuntimeException {

    public DXRiskErrorException(String message) {
        super(message);
    }

    public DXRiskErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
