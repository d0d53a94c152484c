/*
 * Carries a caller-chosen code together with the underlying cause.
 */
package com.welnemex.error;

public class NetworkException extends VariableException {
    public NetworkException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
