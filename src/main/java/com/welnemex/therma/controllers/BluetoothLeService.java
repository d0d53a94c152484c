/*
 * Starts GATT connections and remembers each device's BlueGeckoController by its address, so later
 * calls that pass only the BluetoothDevice find the live controller. Writes go through requireBle,
 * which refuses devices that aren't currently connected.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Connects Bluetooth LE devices and keeps a {@link BlueGeckoController} for each.
 */
public class BluetoothLeService {
    private final Context context;
    /**
     * Entries are replaced on reconnect but never removed, so requireBle relies on isConnected to
     * reject a stale controller.
     */
    private final Map<String, BlueGeckoController> controllers = new ConcurrentHashMap<>();

    public BluetoothLeService(Context context) {
        this.context = context;
    }

    /**
     * Connects GATT; once the services are discovered, onReady gets the device's controller.
     */
    public void connect(BluetoothDevice device, Consumer<BlueGeckoController> onReady) {
        BlueGeckoController controller = new BlueGeckoController(device, onReady);
        // A second connect for the same address replaces the earlier controller.
        controllers.put(device.getAddress(), controller);
        // With autoConnect false, the stack makes a direct connection attempt.
        device.connectGatt(context, false, controller);
    }

    /**
     * @throws IllegalStateException when the device is not connected
     */
    public BlueGeckoController requireBle(BluetoothDevice device) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        if (controller == null || !controller.isConnected()) {
            throw new IllegalStateException(device.getAddress() + " is not connected");
        }
        return controller;
    }

    public boolean writeCharacteristic(BluetoothDevice device, String uuid, String value) {
        // Strings are sent as UTF-8 bytes.
        return writeCharacteristic(device, uuid, value.getBytes(StandardCharsets.UTF_8));
    }

    public boolean writeCharacteristic(BluetoothDevice device, String uuid, byte[] value) {
        // Throws IllegalStateException when the device isn't connected; false means the
        // characteristic is missing or the write didn't start.
        return requireBle(device).write(uuid, value);
    }
}
