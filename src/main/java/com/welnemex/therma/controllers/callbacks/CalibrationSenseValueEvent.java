/*
 * Holds the raw calibration bytes read from a device and decodes them on demand.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

/**
 * The calibration sense values stored on a device.
 */
public class CalibrationSenseValueEvent {
    private final BluetoothDevice device;
    private final byte[] data;

    public CalibrationSenseValueEvent(BluetoothDevice device, byte[] data) {
        this.device = device;
        this.data = data;
    }

    public float[] getSenseValues() {
        // Reuses the scan decoding, so calibration values share the scale of SpectralScanEvent
        // values; each call returns a new array.
        return SpectralScanEvent.toSenseValues(data);
    }
}
