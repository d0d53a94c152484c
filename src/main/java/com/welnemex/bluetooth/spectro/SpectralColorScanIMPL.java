/*
 * Holds one spectro-module scan and derives every colour from it on demand. The constructor widens
 * the sense values to doubles and trims the spectrum to the sample count that start, end and step
 * imply, wrapping it in a SpectralCurve. Lab values, ARGB, hex, batched colours and the map are
 * all computed from that curve each time they are asked for, defaulting to D50 and the 2 degree
 * observer.
 */
package com.welnemex.bluetooth.spectro;

import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.bluetooth.ColorScanUtility;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scan of a spectro module: its sense values, the calibration it was taken with and the
 * spectrum computed from them.
 */
public class SpectralColorScanIMPL implements ColorScan {
    private final String serial;
    private final String model;
    private final String batch;
    private final float battery;
    private final double[] senseValues;
    private final float[] calibrationSenseValues;
    private final float[] whiteSpectrum;
    private final SpectralCurve curve;
    private final int lifetimeScanCount;

    public SpectralColorScanIMPL(String serial, String model, String batch, float battery, float[] senseValues,
                                 float[] calibrationSenseValues, float[] whiteSpectrum, double[] spectrum,
                                 int start, int end, int step, int lifetimeScanCount) {
        this.serial = serial;
        this.model = model;
        this.batch = batch;
        this.battery = battery;
        // Copied element by element because a float[] cannot be widened to double[] in one step.
        // Later changes to the caller's float array therefore do not reach this scan.
        this.senseValues = new double[senseValues.length];
        for (int i = 0; i < senseValues.length; i++) {
            this.senseValues[i] = senseValues[i];
        }
        // These two arrays are kept as given and appear unchanged in toMap.
        this.calibrationSenseValues = calibrationSenseValues;
        this.whiteSpectrum = whiteSpectrum;
        // The sample count is (end - start) / step + 1, so 400 to 700 nm every 10 nm gives 31.
        // copyOf drops extra values and pads a shorter spectrum with zeros. A step of zero throws
        // ArithmeticException.
        this.curve = new SpectralCurve(Arrays.copyOf(spectrum, (end - start) / step + 1), start, step);
        this.lifetimeScanCount = lifetimeScanCount;
    }

    @Override
    public double[] getRawColor() {
        return senseValues;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return curve;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return curve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        return curve.toLab(illuminant, observer);
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        List<BatchedLabColor> labs = new ArrayList<>();
        // Always a single entry, for this scan's own batch, whatever illuminant and observer are
        // asked for.
        labs.add(new BLC(batch, curve.toLab(illuminant, observer)));
        return labs;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        return ColorScanUtility.extractMeasurementMode(model, batch);
    }

    /**
     * The keys of the Pro scan's map, plus the spectrum, the calibration it was taken with and the
     * lifetime scan count.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("batch", batch);
        map.put("serial", serial);
        map.put("model", model);
        // -1 marks an unread battery, as in AbstractColorInstrument, and the key is then left out.
        if (battery != -1.0f) map.put("battery", battery);
        map.put("raw_color", senseValues);
        map.put("adjusted_lab", getAdjustedLabColor().toMap());
        map.put("adjusted_lab_10_degree", getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());
        List<Map<String, Object>> labs = new ArrayList<>();
        // One entry per illuminant and observer pair, in enum declaration order. Each entry is
        // tagged only with the batch, so a reader must rely on that order to tell them apart.
        for (Illuminants illuminant : Illuminants.values()) {
            for (Observer observer : Observer.values()) {
                Map<String, Object> m = new HashMap<>();
                m.put("batch", batch);
                m.put("lab", curve.toLab(illuminant, observer).toMap());
                labs.add(m);
            }
        }
        map.put("batched_labs", labs);
        // The trimmed samples the curve holds, not the spectrum array passed in.
        map.put("spectrum", curve.getRawData());
        map.put("calibration_sense_values", calibrationSenseValues);
        map.put("white_spectrum", whiteSpectrum);
        map.put("lifetime_scan_count", lifetimeScanCount);
        return map;
    }

    @Override
    public int toColor() {
        return getAdjustedLabColor().toColor();
    }

    @Override
    public String toHex() {
        return getAdjustedLabColor().toHex();
    }
}
