/*
 * Base checked exception whose numeric code lets callers tell failures apart. The three constants
 * are shared instances, so callers can match them by identity, as InstrumentTest does with
 * assertSame.
 */
package com.welnemex.error;

public class VariableException extends Exception {
    public static final VariableException INCOMPATIBLE_MODE = new VariableException(9010, "measurement mode not supported by this instrument");
    public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9011, "failed green tile tolerance");
    public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9012, "failed blue tile tolerance");

    /**
     * Set once at construction; each subclass chooses it, such as 9013 for calibration.
     */
    private final int code;

    public VariableException(int code, String message) {
        this(code, message, null);
    }

    public VariableException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
