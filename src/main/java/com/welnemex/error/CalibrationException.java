/*
 * Fails with code 9013 and names the serial that has no calibration content.
 */
package com.welnemex.error;

public class CalibrationException extends VariableException {
    public CalibrationException(String serial) {
        super(9013, "no calibration content for " + serial);
    }
}
