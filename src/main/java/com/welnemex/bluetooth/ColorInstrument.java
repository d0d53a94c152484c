/*
 * Declares what callers can ask of a colour instrument and the listeners through which answers
 * return. No scan, calibration result or battery level is returned directly; each arrives at a
 * callback, and failures go to an OnErrorListener. Calibration runs in order: requestCalibration
 * yields scans to an OnColorCaptureListener, the collected scans go to setCalibrationScans, and
 * its OnCalibrationResultListener reports success.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;

import java.util.Collection;

/**
 * A colour instrument reached over Bluetooth LE.
 */
public interface ColorInstrument {
    /**
     * ISO 13655 measurement conditions.
     */
    enum MeasurementModes {
        M0, M1, M2, M3
    }

    interface OnColorCaptureListener {
        void onColorCapture(ColorInstrument instrument, ColorScan scan);

        void onSpectrumCapture(ColorInstrument instrument, ColorScan scan);
    }

    interface OnCalibrationResultListener {
        void onCalibrationResult(ColorInstrument instrument, boolean success);
    }

    interface DeviceConnectionListener {
        /**
         * @param progress the download progress in percent, or null when the state carries none
         */
        void onStateChange(int oldState, int newState, Float progress);

        void onDeviceReady(ColorInstrument instrument);
    }

    interface OnBatteryReadListener {
        /**
         * @param level the battery level reported by the device, or -1 when it could not be read
         * @param percent whether the level is a percentage
         */
        void onBatteryRead(ColorInstrument instrument, float level, boolean percent);
    }

    /**
     * The device's lifetime scan count and its count at the last calibration.
     */
    class ScanCount {
        private int lifetime;
        private int lastCalibrated;

        public ScanCount(int lifetime, int lastCalibrated) {
            // Goes through setScanCounts, so construction and later updates assign the pair the
            // same way.
            setScanCounts(lifetime, lastCalibrated);
        }

        public int getLifetimeScanCount() {
            return lifetime;
        }

        public int getLastCalibrationScanCount() {
            return lastCalibrated;
        }

        public void setScanCounts(int lifetime, int lastCalibrated) {
            this.lifetime = lifetime;
            this.lastCalibrated = lastCalibrated;
        }

        /**
         * Only the lifetime count moves, so scans since calibration are the difference: 1200
         * lifetime and 1150 at calibration leave 50.
         */
        public void incrementLifetimeScanCount() {
            lifetime++;
        }
    }

    BluetoothDevice getPeripheral();

    String getSerial();

    /**
     * AbstractColorInstrument calls the listener on a background thread, not the caller's.
     */
    void requestBattery(OnBatteryReadListener listener);

    void requestColorScan(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    void requestColorScan(MeasurementModes type, OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    void requestCalibration(OnColorCaptureListener onColorCaptureListener, OnErrorListener onErrorListener);

    <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener calibrationHandler, OnErrorListener<VariableException> onError);

    boolean isCalibrated();

    ScanCount getScanCounts();
}
