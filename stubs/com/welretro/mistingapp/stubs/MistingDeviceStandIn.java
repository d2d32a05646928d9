/*
 * Stand-in for the misting device (outside the app, not rebuilt here): a Bluetooth LE device in
 * range of the phone under Robolectric. It takes the app's messages written to its GATT
 * characteristic, applies each request to its own state and answers in the wire format the app's
 * command classes parse, in 20-byte notifications.
 */
package com.welretro.mistingapp.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.welretro.mistingapp.MistingBLEServiceExecutor;
import com.welretro.mistingapp.MistingDevInfo;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class MistingDeviceStandIn {

	/** The devices the phone can see; LE scans report them and connections reach them. */
	static final List<MistingDeviceStandIn> inRange = new ArrayList<MistingDeviceStandIn>();

	private final BluetoothDevice device;
	private final boolean mistingService;
	private final MistingDevInfo state = new MistingDevInfo(10, 10);
	private final MistingDevCmdDataFormat format = new MistingDevCmdDataFormat(state);
	private final StringBuilder received = new StringBuilder();
	private final List<String> messages = new ArrayList<String>();
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	private boolean silent;
	private String clock;
	private long runningSince;
	private long runningMillis;

	/**
	 * A device in range. Without the misting service it is some other LE device.
	 */
	public MistingDeviceStandIn(String name, String address, boolean mistingService, int runningSeconds) {
		device = ShadowBluetoothDevice.newInstance(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName(name);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		this.mistingService = mistingService;
		this.runningMillis = runningSeconds * 1000L;
		inRange.add(this);
	}

	public static void clearAll() {
		inRange.clear();
	}

	static MistingDeviceStandIn find(String address) {
		for (MistingDeviceStandIn d : inRange) {
			if (d.device.getAddress().equals(address)) {
				return d;
			}
		}
		return null;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** Its settings as it holds them now. */
	public MistingDevInfo getState() {
		tick();
		return state;
	}

	/** The clock the app set, "yyyyMMddHHmmssW", or null. */
	public String getClock() {
		return clock;
	}

	/** Every message it has read, in order. */
	public List<String> getMessages() {
		return messages;
	}

	/** A silent device is out of range: it completes no connection and answers nothing. */
	public void setSilent(boolean silent) {
		// A silent device never completes the connection, so no connection-state callback ever
		// arrives. On Android a GATT connect attempt ends with such a callback after a timeout.
		this.silent = silent;
	}

	/** The phone opened a GATT connection to this device. */
	void connecting(final BluetoothGatt gatt) {
		if (silent) {
			return;
		}
		this.gatt = gatt;
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		if (mistingService && characteristic == null) {
			BluetoothGattService service = new BluetoothGattService(MistingBLEServiceExecutor.UUID_SERVICE,
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			characteristic = new BluetoothGattCharacteristic(MistingBLEServiceExecutor.UUID_NOTIFY,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			service.addCharacteristic(characteristic);
			shadow.addDiscoverableService(service);
		} else if (characteristic != null) {
			shadow.addDiscoverableService(characteristic.getService());
		} else {
			// some other device: a battery service
			shadow.addDiscoverableService(new BluetoothGattService(
					UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		}
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
	}

	/** One written piece; a message ends with ".". */
	void written(byte[] piece) {
		if (silent) {
			return;
		}
		received.append(new String(piece, StandardCharsets.US_ASCII));
		int end;
		while ((end = received.indexOf(".")) >= 0) {
			String message = received.substring(0, end + 1);
			received.delete(0, end + 1);
			messages.add(message);
			notifyPhone(answer(message));
		}
	}

	private void notifyPhone(String reply) {
		final byte[] bytes = reply.getBytes(StandardCharsets.US_ASCII);
		Handler handler = new Handler(Looper.getMainLooper());
		for (int i = 0; i < bytes.length; i += 20) {
			final byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
			handler.post(() -> {
				ShadowBluetoothGatt shadow = Shadow.extract(gatt);
				characteristic.setValue(piece);
				// Every reply piece goes straight to onCharacteristicChanged, whether or not the
				// app has enabled notifications. On a real phone notifications arrive only after
				// they are enabled.
				shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
			});
		}
	}

	/** Applies one request to the state and gives the reply. */
	String answer(String message) {
		if (message.length() < 6 || !message.startsWith("EE0")) {
			return "EE1" + (message.length() > 3 ? message.charAt(3) : '0') + "1.";
		}
		char id = message.charAt(3);
		String body = message.substring(5, message.length() - 1);
		String echo = "";
		try {
			switch (id) {
				case 'c':
					break;
				case '0':
					return query(body);
				case '1':
					tick();
					format.setPowerStatus(body.charAt(0));
					break;
				case '2':
					format.setCustomizationMode(body.charAt(0));
					break;
				case '3':
					echo = body.substring(0, 1);
					format.setSpecWeekDay(Integer.parseInt(echo), body.charAt(1));
					break;
				case '4':
					format.setTimeCustomizable(body.charAt(0));
					break;
				case '5':
					format.setFreqCustomizable(body.charAt(0));
					break;
				case '6':
					format.setCustomizedTime(body);
					echo = body.substring(0, 2);
					break;
				case '7':
					format.setCustomizedFreq(body);
					echo = body.substring(0, 2);
					break;
				default:
					return "EE1" + id + "1.";
			}
		} catch (RuntimeException e) {
			return "EE1" + id + "1.";
		}
		return "EE1" + id + "0" + echo + ".";
	}

	private String query(String body) {
		if (body.startsWith("+")) {
			clock = body.substring(1);
		}
		tick();
		StringBuilder sb = new StringBuilder();
		if (clock != null) {
			record(sb, "+" + clock);
		}
		record(sb, "0" + format.getRunningTime());
		record(sb, "1" + format.getPowerStatus());
		record(sb, "2" + format.getCustomizationMode());
		record(sb, "3" + format.getAllWeekDays());
		record(sb, "4" + format.getTimeCustomizable());
		record(sb, "5" + format.getFreqCustomizable());
		for (int i = 0; i < state.getMaxCustomizationTimeSize(); i++) {
			if (state.getCustomziedTime(i) != null) {
				record(sb, "6" + format.getCustomizedTime(i));
			}
		}
		for (int i = 0; i < state.getMaxCustomizationFreqSize(); i++) {
			if (state.getCustomizedFreq(i) != null) {
				record(sb, "7" + format.getCustomizedFreq(i));
			}
		}
		return sb.append(".").toString();
	}

	private static void record(StringBuilder sb, String item) {
		sb.append("EE100").append(item).append(",");
	}

	/** The running time goes on while the power is on. */
	private void tick() {
		long now = SystemClock.elapsedRealtime();
		if (state.isPowerOn()) {
			runningMillis += now - runningSince;
		}
		runningSince = now;
		int runningSeconds = (int) (runningMillis / 1000);
		state.setRunningHours(runningSeconds / 3600);
		state.setRunningMinutes(runningSeconds / 60 % 60);
		state.setRunningSeconds(runningSeconds % 60);
	}
}
