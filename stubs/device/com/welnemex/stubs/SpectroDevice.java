package com.welnemex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a spectro colour instrument: its Bluetooth LE peripheral on Robolectric's Bluetooth
 * shadows. It serves serial, model, battery, scan counts and calibration sense values; a scan
 * write makes it notify the next queued reading and count a scan, or fail the write when none is
 * queued; a calibration write stores the values and sets the last-calibrated count to the
 * lifetime count. Reads are answered by {@link ReadableBluetoothGatt}.
 */
public class SpectroDevice {
    private static final String SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    private static final String SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
    private static final String CALIBRATION = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";

    public final BluetoothDevice device;
    private final Queue<float[]> readings = new ConcurrentLinkedQueue<>();
    private final BluetoothGattService spectro = new BluetoothGattService(uuid("e9b3b3d0-9c55-4b52-9a47-4f6b1c1d6a10"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private int lifetime;
    private int lastCalibrated;
    private ShadowBluetoothGatt gatt;

    public SpectroDevice(String address, String serial, String model, int battery, int lifetime, int lastCalibrated, float[] calibrationSense) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.lifetime = lifetime;
        this.lastCalibrated = lastCalibrated;
        BluetoothGattService info = new BluetoothGattService(uuid("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, "00002a25-0000-1000-8000-00805f9b34fb", serial.getBytes(StandardCharsets.UTF_8));
        add(info, "00002a24-0000-1000-8000-00805f9b34fb", model.getBytes(StandardCharsets.UTF_8));
        BluetoothGattService power = new BluetoothGattService(uuid("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(power, "00002a19-0000-1000-8000-00805f9b34fb", new byte[]{(byte) battery});
        add(spectro, SCAN, new byte[0]);
        add(spectro, SCAN_COUNTS, counts());
        add(spectro, CALIBRATION, encode(calibrationSense));
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setGattConnectionInterceptor(connection -> {
            gatt = Shadow.extract(connection);
            gatt.addDiscoverableService(info);
            gatt.addDiscoverableService(power);
            gatt.addDiscoverableService(spectro);
            gatt.allowCharacteristicNotification(spectro.getCharacteristic(uuid(SCAN)));
            gatt.setGattCallback(new Answering(gatt.getGattCallback()));
            gatt.notifyConnection(address);
        });
    }

    /** Queues sense values for the coming scans, one reading a scan. */
    public void queue(float[]... senseValues) {
        for (float[] values : senseValues) readings.add(values);
    }

    public void disconnect() {
        gatt.notifyDisconnection(device.getAddress());
    }

    public float[] getCalibrationSenseValues() {
        return SpectralScanEvent.toSenseValues(spectro.getCharacteristic(uuid(CALIBRATION)).getValue());
    }

    public int getLastCalibrated() {
        return lastCalibrated;
    }

    /** Encodes sense values as the device sends them: big-endian uint16 of (value - 0.2) * 65535. */
    private static byte[] encode(float[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2);
        for (float value : values) buffer.putChar((char) Math.round((value - 0.2) * 65535));
        return buffer.array();
    }

    private byte[] counts() {
        return ByteBuffer.allocate(8).putInt(lifetime).putInt(lastCalibrated).array();
    }

    private static void add(BluetoothGattService service, String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    private static UUID uuid(String uuid) {
        return UUID.fromString(uuid);
    }

    /** Hands every callback on to the app's, answering the scan and calibration writes. */
    private class Answering extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Answering(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String uuid = c.getUuid().toString();
            if (SCAN.equals(uuid)) {
                float[] reading = readings.poll();
                if (reading == null) {
                    app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                app.onCharacteristicWrite(g, c, status);
                lifetime++;
                spectro.getCharacteristic(uuid(SCAN_COUNTS)).setValue(counts());
                c.setValue(encode(reading));
                app.onCharacteristicChanged(g, c);
                return;
            }
            if (CALIBRATION.equals(uuid)) {
                lastCalibrated = lifetime;
                spectro.getCharacteristic(uuid(SCAN_COUNTS)).setValue(counts());
            }
            app.onCharacteristicWrite(g, c, status);
        }
    }
}
