package com.welnemex.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the device stand-in, registered in robolectric.properties: Robolectric's GATT shadow
 * does not answer reads, this one answers them with the characteristic's value, if any, and hands
 * writes to the {@link SpectroDevice} connected.
 */
@Implements(BluetoothGatt.class)
public class SpectroDeviceGatt extends ShadowBluetoothGatt {
    SpectroDevice device;

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getValue() != null && readIncomingCharacteristic(characteristic);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        device.write(characteristic);
        // Always true, unlike Android, which returns false for a characteristic without a write
        // property.
        return true;
    }
}
