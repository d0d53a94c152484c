/*
 * Keeps a scan notification's bytes and converts them to sense values when asked.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;

/**
 * The sense values that a device notifies after a scan.
 */
public class SpectralScanEvent {
    private final BluetoothDevice device;
    private final byte[] data;

    public SpectralScanEvent(BluetoothDevice device, byte[] data) {
        this.device = device;
        this.data = data;
    }

    public float[] getSenseValues() {
        return toSenseValues(data);
    }

    /**
     * Decodes sense values as the device sends them: each a big-endian uint16 of
     * {@code (value - 0.2) * 65535}.
     */
    public static float[] toSenseValues(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // One value per two bytes: an odd trailing byte is ignored, and an empty array gives no
        // values.
        float[] values = new float[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            // getChar reads an unsigned big-endian 16-bit value, so 0x0000 gives 0.2 and 0xFFFF
            // gives 1.2; 64 bytes give 32 values.
            values[i] = buffer.getChar() / 65535f + 0.2f;
        }
        return values;
    }
}
