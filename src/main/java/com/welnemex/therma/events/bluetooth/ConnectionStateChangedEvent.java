/*
 * Immutable record of a device's new connection state, posted by BlueGeckoController on every
 * connection callback, whether connected or not.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * A device's connection changed to {@code state}, one of BluetoothProfile's STATE_ constants.
 */
public class ConnectionStateChangedEvent {
    private final BluetoothDevice device;
    private final int state;

    public ConnectionStateChangedEvent(BluetoothDevice device, int state) {
        this.device = device;
        this.state = state;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getState() {
        return state;
    }
}
