/*
 * Stand-in for the GATT link Robolectric lacks: each piece the app writes to a characteristic
 * reaches the misting device stand-in at the other end, and a disconnect is reported later, as a
 * phone does, and not at all once the link is closed.
 */
package com.welretro.mistingapp.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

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

	@Implementation
	protected void disconnect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!isClosed()) {
				StandInBluetoothGatt.super.disconnect();
			}
		});
	}
}
