package com.welnemex.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the device stand-in: Robolectric's GATT shadow does not answer reads, this one answers
 * each with the characteristic's current value. Registered in robolectric.properties.
 */
@Implements(BluetoothGatt.class)
public class ReadableBluetoothGatt extends ShadowBluetoothGatt {
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return readIncomingCharacteristic(characteristic);
    }
}
