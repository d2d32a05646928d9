/*
 * Stand-in for the GATT link Robolectric lacks: each piece the app writes to a characteristic
 * reaches the misting device stand-in at the other end.
 */
package com.welretro.mistingapp.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class StandInBluetoothGatt extends ShadowBluetoothGatt {

	@RealObject
	private BluetoothGatt gatt;

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		byte[] piece = characteristic.getValue();
		boolean written = super.writeCharacteristic(characteristic);
		MistingDeviceStandIn standIn = MistingDeviceStandIn.find(gatt.getDevice().getAddress());
		if (standIn != null) {
			standIn.written(piece);
		}
		return written;
	}
}
