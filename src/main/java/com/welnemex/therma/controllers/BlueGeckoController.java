/*
 * Wraps one device's GATT connection and serves as the callback passed to connectGatt. On
 * connection it keeps the BluetoothGatt, posts the new state and starts service discovery. After
 * discovery it enables notifications on SCAN and hands itself to onReady, so reads and writes only
 * succeed from then on. Reads block the caller until onCharacteristicRead completes the shared
 * pendingRead future. Writes return at once and report GATT failures later as
 * BluetoothErrorCodeEvent, while SCAN notifications become SpectralScanEvent posts.
 */
package com.welnemex.therma.controllers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import java8.util.concurrent.CompletableFuture;

import org.greenrobot.eventbus.EventBus;

/**
 * The GATT client of one device. Connection changes, scan notifications and failed writes are
 * posted on the default EventBus.
 */
public class BlueGeckoController extends BluetoothGattCallback {
    /** Writing to it starts a scan; the device notifies the scan's sense values on it. */
    public static final String SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";

    private final BluetoothDevice device;
    private final Consumer<BlueGeckoController> onReady;
    /**
     * Null until the first connection callback; until then find returns null, so has, get and
     * write report failure instead of throwing.
     */
    private BluetoothGatt gatt;
    /**
     * True only while the last reported state is STATE_CONNECTED; connecting and disconnecting
     * both count as false.
     */
    private boolean connected;
    /**
     * Single slot shared by get and onCharacteristicRead, so only one read can be outstanding at a
     * time; get is synchronized to keep that true.
     */
    private CompletableFuture<byte[]> pendingRead;

    BlueGeckoController(BluetoothDevice device, Consumer<BlueGeckoController> onReady) {
        this.device = device;
        this.onReady = onReady;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean has(String uuid) {
        return find(uuid) != null;
    }

    /**
     * Waits at most 5000 ms.
     */
    public byte[] get(String uuid) {
        return get(uuid, 5000);
    }

    /**
     * Reads the characteristic and waits for its value.
     *
     * @return the value, or null when the read fails or does not answer in time
     */
    public synchronized byte[] get(String uuid, long timeoutMillis) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        // Created before the read starts, so a callback that arrives quickly already finds this
        // future.
        pendingRead = new CompletableFuture<>();
        // Returns null without waiting when the characteristic isn't among the discovered services
        // or the stack refuses to start the read.
        if (characteristic == null || !gatt.readCharacteristic(characteristic)) return null;
        try {
            return pendingRead.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A timeout, an interruption and a failed read all end as null, so callers cannot tell
            // them apart.
            return null;
        }
    }

    public boolean write(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = find(uuid);
        if (characteristic == null) return false;
        // The value travels on the characteristic object. A true result only means the write was
        // started; its outcome arrives in onCharacteristicWrite.
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns the first characteristic with this UUID across all discovered services, or null
     * before discovery. A malformed UUID string makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private BluetoothGattCharacteristic find(String uuid) {
        if (gatt == null) return null;
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
            if (characteristic != null) return characteristic;
        }
        return null;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Keeps the handle from the callback, which find and the read and write methods need.
        this.gatt = gatt;
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        EventBus.getDefault().post(new ConnectionStateChangedEvent(device, newState));
        // Discovery starts only on connect; onServicesDiscovered finishes the setup.
        if (connected) gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattCharacteristic scan = find(SCAN);
        // Without this, the device's scan notifications would not reach onCharacteristicChanged.
        if (scan != null) gatt.setCharacteristicNotification(scan, true);
        // onReady runs even when SCAN is missing or discovery failed, because status isn't
        // checked.
        onReady.accept(this);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Wakes the waiting get; a non-success status yields null.
        pendingRead.complete(status == BluetoothGatt.GATT_SUCCESS ? characteristic.getValue() : null);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only failures are posted; a successful write is silent.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            EventBus.getDefault().post(new BluetoothErrorCodeEvent(device, characteristic.getUuid().toString(), status));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // UUID.toString gives lowercase hex, which matches SCAN as written; notifications from
        // other characteristics are dropped.
        if (SCAN.equals(characteristic.getUuid().toString())) {
            EventBus.getDefault().post(new SpectralScanEvent(device, characteristic.getValue()));
        }
    }
}
