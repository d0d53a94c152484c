package com.welnemex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.welnemex.therma.events.bluetooth.SpectralScanEvent;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for a spectro colour instrument's Bluetooth LE peripheral, on Robolectric's Bluetooth
 * shadows. It serves serial, model, battery, scan counts and calibration sense values; a scan
 * write makes it notify the next queued reading and count a scan, or fails when none is queued;
 * a calibration write stores the values and sets the last-calibrated count to the lifetime count.
 * A negative lifetime count leaves the scan counts unanswered.
 */
public class SpectroDevice {
    public final BluetoothDevice device;
    private final Queue<float[]> readings = new ConcurrentLinkedQueue<>();
    private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic scan;
    private final BluetoothGattCharacteristic counts;
    private final BluetoothGattCharacteristic calibration;
    private int lifetime;
    private int lastCalibrated;
    private BluetoothGatt connection;
    private SpectroDeviceGatt gatt;

    public SpectroDevice(String address, String serial, String model, int battery, int lifetime, int lastCalibrated, float[] calibrationSense) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.lifetime = lifetime;
        this.lastCalibrated = lastCalibrated;
        add("00002a25-0000-1000-8000-00805f9b34fb", serial.getBytes());
        add("00002a24-0000-1000-8000-00805f9b34fb", model.getBytes());
        add("00002a19-0000-1000-8000-00805f9b34fb", new byte[]{(byte) battery});
        scan = add("80db9d9a-6db9-43fa-ac23-c38062ef3c9e", new byte[0]);
        counts = add("baf9126c-68d0-413a-884f-d1da34bee3fc", lifetime < 0 ? null : counts());
        calibration = add("5357adb6-c11c-4c19-8bc0-a7c146003e5a", encode(calibrationSense));
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(connection -> {
            this.connection = connection;
            gatt = Shadow.extract(connection);
            gatt.device = this;
            gatt.addDiscoverableService(service);
            gatt.allowCharacteristicNotification(scan);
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
        return SpectralScanEvent.toSenseValues(calibration.getValue());
    }

    public int getLastCalibrated() {
        return lastCalibrated;
    }

    void write(BluetoothGattCharacteristic characteristic) {
        float[] reading = characteristic == scan ? readings.poll() : null;
        if (characteristic == calibration) lastCalibrated = lifetime;
        if (reading != null) lifetime++;
        counts.setValue(counts());
        boolean failed = characteristic == scan && reading == null;
        gatt.getGattCallback().onCharacteristicWrite(connection, characteristic, failed ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
        if (reading != null) {
            scan.setValue(encode(reading));
            gatt.getGattCallback().onCharacteristicChanged(connection, scan);
        }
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

    private BluetoothGattCharacteristic add(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
