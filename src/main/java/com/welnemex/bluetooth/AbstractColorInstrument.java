/*
 * Connects a Bluetooth LE colour instrument and holds what every instrument kind shares. connect
 * reads the standard Serial Number and Model Number characteristics on a background task, picks
 * the subclass from the model, registers it on the default EventBus and hands over to the
 * subclass's init. The registration lasts until a disconnect event for the same peripheral
 * arrives. Battery reads cache their value in lastBatteryLevel.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.nio.charset.StandardCharsets;

import java8.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractColorInstrument implements ColorInstrument {
    /**
     * Standard Bluetooth GATT characteristic UUIDs for Battery Level, Model Number String and
     * Serial Number String.
     */
    private static final String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String MODEL_NUMBER = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String SERIAL_NUMBER = "00002a25-0000-1000-8000-00805f9b34fb";

    protected final BluetoothLeService mService;
    private final BluetoothDevice peripheral;
    private String serial;
    /**
     * The last battery level read, -1 until one is read.
     */
    protected float lastBatteryLevel = -1;

    AbstractColorInstrument(BluetoothDevice peripheral, BluetoothLeService service) {
        this.peripheral = peripheral;
        this.mService = service;
    }

    /**
     * Connects the device, reads its serial and model, creates the instrument that the model
     * calls for and initializes it: {@code listener.onDeviceReady} is called once the module's
     * spectro info is downloaded and the device's calibration read, errors go to onError.
     */
    public static void connect(BluetoothLeService service, BluetoothDevice device, DeviceConnectionListener listener, OnErrorListener onError) {
        // The reads below block on the controller, so the work runs in runAsync instead of on the
        // connect callback's thread.
        service.connect(device, controller -> CompletableFuture.runAsync(() -> {
            String serial = new String(controller.get(SERIAL_NUMBER), StandardCharsets.UTF_8);
            String model = new String(controller.get(MODEL_NUMBER), StandardCharsets.UTF_8);
            // A model string ending in "Pro" yields ColorMuseProColorInstrument; any other model,
            // an empty one included, yields SpectroColorInstrument.
            AbstractColorInstrument instrument = model.endsWith("Pro")
                    ? new ColorMuseProColorInstrument(device, service)
                    : new SpectroColorInstrument(device, service);
            // Set before registration and init, so getSerial already answers while init runs.
            instrument.serial = serial;
            EventBus.getDefault().register(instrument);
            instrument.init(serial, listener, onError);
        }));
    }

    abstract void init(String serial, DeviceConnectionListener onDeviceConnected, OnErrorListener onError);

    @Override
    public BluetoothDevice getPeripheral() {
        return peripheral;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    /**
     * Reads the standard Battery Level in the background; the listener is called on that thread.
     */
    @Override
    public void requestBattery(OnBatteryReadListener listener) {
        CompletableFuture.runAsync(() -> {
            byte[] data = mService.requireBle(peripheral).get(BATTERY_LEVEL);
            // The byte is read unsigned, so 0x57 gives 87 and 0xFF gives 255. When no data comes
            // back, the previous level, or -1, is passed on.
            if (data != null) lastBatteryLevel = data[0] & 0xFF;
            listener.onBatteryRead(this, lastBatteryLevel, true);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // Events for other devices and other states are ignored; only this peripheral's disconnect
        // ends the subscription made in connect.
        if (peripheral.equals(event.getDevice()) && event.getState() == BluetoothProfile.STATE_DISCONNECTED) {
            EventBus.getDefault().unregister(this);
        }
    }
}
