/*
 * Declares what one scan result offers, as SpectralColorScanIMPL implements it: raw readings, the
 * spectral curve, Lab colours under a chosen illuminant and observer, the measurement mode, and
 * map, ARGB and hex forms.
 */
package com.welnemex.color;

import com.welnemex.bluetooth.ColorInstrument;

import java.util.List;
import java.util.Map;

/**
 * The result of one scan: the instrument's raw readings, the spectrum computed from them and the
 * colours derived from it.
 */
public interface ColorScan {
    double[] getRawColor();

    SpectralCurve getSpectralCurve();

    String getModel();

    /**
     * @return the Lab colour under D50 and the 2 degree observer
     */
    LabColor getAdjustedLabColor();

    LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer);

    List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer);

    ColorInstrument.MeasurementModes getMeasurementMode();

    Map<String, Object> toMap();

    int toColor();

    String toHex();
}
