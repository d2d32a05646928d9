/*
 * Stand-in for the parts of the phone's Bluetooth adapter that Robolectric lacks: LE scans report
 * the misting device stand-ins in range, connections to them reach them, and the hidden
 * listenUsingRfcommOn(int) gives a server socket on that channel that a peer can connect to.
 */
package com.welretro.mistingapp.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {

	private static final Map<Integer, BluetoothServerSocket> rfcommServers = new HashMap<Integer, BluetoothServerSocket>();

	/** The server socket last opened on an RFCOMM channel, or null. */
	public static synchronized BluetoothServerSocket rfcommServer(int channel) {
		return rfcommServers.get(channel);
	}

	@Implementation
	protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
		boolean started = super.startLeScan(serviceUuids, callback);
		for (final MistingDeviceStandIn standIn : MistingDeviceStandIn.inRange) {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (getLeScanCallbacks().contains(callback)) {
					callback.onLeScan(standIn.getDevice(), -60, new byte[0]);
				}
			});
		}
		return started;
	}

	@Implementation
	protected synchronized BluetoothDevice getRemoteDevice(String address) {
		BluetoothDevice device = super.getRemoteDevice(address);
		final MistingDeviceStandIn standIn = MistingDeviceStandIn.find(address);
		if (standIn != null) {
			ShadowBluetoothDevice shadow = Shadow.extract(device);
			shadow.setGattConnectionInterceptor(standIn::connecting);
		}
		return device;
	}

	@Implementation
	public BluetoothServerSocket listenUsingRfcommOn(int channel) throws IOException {
		BluetoothServerSocket socket = listenUsingRfcommWithServiceRecord("rfcomm" + channel, UUID.randomUUID());
		synchronized (StandInBluetoothAdapter.class) {
			rfcommServers.put(channel, socket);
		}
		return socket;
	}
}
