/*
 * Carries the device, the characteristic UUID and the GATT status of a failed write, as posted by
 * BlueGeckoController.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BlueGeckoController;

/**
 * A write to a device's characteristic ended in a GATT error.
 */
public class BluetoothErrorCodeEvent {
    private final BluetoothDevice device;
    private final String uuid;
    private final int code;

    public BluetoothErrorCodeEvent(BluetoothDevice device, String uuid, int code) {
        this.device = device;
        this.uuid = uuid;
        this.code = code;
    }

    public boolean isScanError() {
        // The comparison ignores case, so an uppercase UUID string still matches SCAN.
        return BlueGeckoController.SCAN.equalsIgnoreCase(uuid);
    }
}
