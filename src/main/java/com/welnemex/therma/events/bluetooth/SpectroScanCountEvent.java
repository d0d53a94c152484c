/*
 * Wraps a device's scan-count bytes so the two counts can be read from them.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * A device's scan counts: the lifetime count at byte 0 and the count at its last calibration at
 * byte 4, both big-endian ints.
 */
public class SpectroScanCountEvent {
    private final BluetoothDevice device;
    private final ByteBuffer data;

    public SpectroScanCountEvent(BluetoothDevice device, byte[] data) {
        this.device = device;
        this.data = ByteBuffer.wrap(data);
    }

    public int getLifetimeScanCount() {
        // Absolute reads leave the buffer position alone, so the getters can be called repeatedly.
        // Data shorter than 8 bytes makes the second getter throw IndexOutOfBoundsException.
        return data.getInt(0);
    }

    public int getLastCalibratedScanCount() {
        return data.getInt(4);
    }
}
