/*
 * Builds color scans for this spectrophotometer from its sensor readings and delivers each one to
 * a one-shot capture listener. createColorScan looks up the module record stored under the
 * instrument's serial. It turns the sense values into a reflectance curve through the inherited
 * computeSpectrum, then wraps the serial, model, batch, last battery level, curve and raw values
 * in a ColorMuseProScan. dispatch hands that scan over through ThreadMarshaller and then clears
 * both listeners, so a new pair must be set before every capture. The scan stores no Lab values;
 * each Lab value is computed from its curve on every call.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.RealmManager;
import com.welnemex.color.BLC;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A ColorInstrument which uses a spectrophotometer to scan color.
 */
class ColorMuseProColorInstrument extends SpectroColorInstrument {
    public ColorMuseProColorInstrument(BluetoothDevice device, BluetoothLeService bluetoothLeService) {
        super(device, bluetoothLeService);
    }

    @Override
    protected void dispatch(ColorScan scan) {
        ThreadMarshaller.dispatch(() -> {
            if (mOnColorCaptureEventListener != null) {
                mOnColorCaptureEventListener.onColorCapture(ColorMuseProColorInstrument.this, scan);
            }
            // Both listeners are cleared only after delivery, inside the marshalled task, so each
            // pair serves one capture and later code finds null fields until new listeners are
            // set.
            mOnColorCaptureErrorListener = null;
            mOnColorCaptureEventListener = null;
        });
    }

    @Override
    protected int getCalibrationScanCount() {
        // This instrument asks the inherited calibration logic in SpectroColorInstrument for a
        // single calibration scan.
        return 1;
    }

    /**
     * Needs a ChromaModuleInfo stored under this serial. requireNonNull throws before any scanning
     * when that record or the sense values are null.
     */
    @Override
    protected ColorScan createColorScan(
            final float[] senseValues,
            final Consumer<float[]> ledCorrection,
            final long flags
    ) throws VariableException {

        // The module fields are read into the scan before try-with-resources closes the Realm,
        // because the managed record can only be read while its Realm is open.
        try (Realm realm = Realm.getInstance(RealmManager.newDeviceConfiguration())) {
            ChromaModuleInfo chromaModuleInfo =
                    Objects.requireNonNull(realm.where(ChromaModuleInfo.class).equalTo("serialNumber", getSerial()).findFirst());

            // The sense values are widened to doubles and kept as the scan's raw color.
            final int length = Objects.requireNonNull(senseValues).length;
            final double[] values = new double[length];
            for (int i = 0; i < length; i++) {
                values[i] = senseValues[i];
            }

            final double[] reflectanceArray = computeSpectrum(senseValues, ledCorrection, flags);
            // The curve starts at 400 and steps by 10, so for example 31 reflectance values span
            // 400 to 700.
            final SpectralCurve reflectance = new SpectralCurve(reflectanceArray, 400, 10);


            // lastBatteryLevel is passed as it stands; a value of -1.0 makes toMap leave out the
            // battery key.
            return new ColorMuseProScan(
                    chromaModuleInfo.getSerialNumber(),
                    chromaModuleInfo.getModel(),
                    chromaModuleInfo.getBatch(),
                    lastBatteryLevel,
                    reflectance, values

            );
        }
    }

    /**
     * A implementation of ColorScan which provides access to the scan's raw color readings
     * as well as the hex color representations.
     */
    private static class ColorMuseProScan implements ColorScan {
        private final double[] senseValues;
        private final SpectralCurve mCurve;
        private final String serial;
        private final String batch;
        private final String model;
        /**
         * A value of -1.0 counts as absent, and toMap then omits the battery entry.
         */
        private final float battery;

        private ColorMuseProScan(String serial, String model, String batch, float battery, SpectralCurve curve, double[] values) {
            mCurve = curve;
            this.serial = serial;
            this.batch = batch;
            this.model = model;
            this.senseValues = values;
            this.battery = battery;
        }

        @Override
        public double[] getRawColor() {
            return senseValues;
        }

        @Override
        public SpectralCurve getSpectralCurve() {
            return mCurve;
        }

        @Override
        public String getModel() {
            return this.model;
        }

        @Override
        public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
            return mCurve.toLab(illuminant, observer);
        }

        @Override
        public Map<String, Object> toMap() {
            // Each Lab entry is recomputed from the curve here, so the map reflects the curve's
            // current conversion and nothing is cached.
            final Map<String, Object> map = new HashMap<>();

            map.put("batch", batch);
            map.put("serial", serial);
            map.put("model", model);
            if (battery != -1.0f) map.put("battery", battery);
            map.put("raw_color", senseValues);
            // "adjusted_lab" uses D50 with the 2° observer and "adjusted_lab_10_degree" uses D50
            // with the 10° observer.
            map.put("adjusted_lab", mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toMap());
            map.put("adjusted_lab_10_degree", getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).toMap());

            final List<Map<String, Object>> labs = new ArrayList<>();
            // One entry is added for every illuminant and observer pair, so 3 illuminants and 2
            // observers give 6 maps; each map carries only the batch and the Lab, not which pair
            // produced it.
            for (Illuminants illuminant : Illuminants.values()) {
                for (Observer observer : Observer.values()) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("batch", batch);
                    m.put("lab", mCurve.toLab(illuminant, observer).toMap());
                    labs.add(m);
                }
            }
            map.put("batched_labs", labs);

            return map;
        }

        @Override
        public ColorInstrument.MeasurementModes getMeasurementMode() {
            // Only the batch decides the mode, and the result is null when the batch has no "$$"
            // marker.
            return ColorScanUtility.extractMeasurementMode(model, batch);
        }

        @Override
        public int toColor() {
            return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE).toColor();
        }

        @Override
        public String toHex() {
            return getAdjustedLabColor().toHex();
        }

        /**
         * toColor, toHex and this no-argument form all use D50 with the 2° observer, so they agree
         * with "adjusted_lab" in toMap.
         */
        @Override
        public LabColor getAdjustedLabColor() {
            return mCurve.toLab(Illuminants.D50, Observer.TWO_DEGREE);
        }

        @Override
        public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer observer) {
            // The list always holds exactly one BLC, tagged with this scan's batch.
            return new ArrayList<BatchedLabColor>() {{
                add(new BLC(batch, mCurve.toLab(illuminant, observer)));
            }};
        }
    }

}
