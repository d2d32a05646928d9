/*
 * Checks single rules beneath the app's screens: which settings count as simplified nimble, and
 * how the app behaves once its Bluetooth service is gone. It also covers how the executor joins
 * reply pieces into results and failures, and how the picker keeps its index within its items. The
 * executor test feeds replies in with piece while the device stays silent. It collects finished
 * commands in a list shared by all its sends.
 */
package com.welretro.mistingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ServiceConnection;

import com.welretro.mistingapp.cmd.ICmdExecListener;
import com.welretro.mistingapp.cmd.IMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;
import com.welretro.mistingapp.cmd.imp.MistingDevBatchCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdFactory;
import com.welretro.mistingapp.stubs.AppLauncher;
import com.welretro.mistingapp.stubs.MistingDeviceStandIn;
import com.welretro.mistingapp2.R;
import com.welretro.widget.PickerScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the main screen, the executor and the picker rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	private static MistingDevInfo simplified() {
		// The accepted base. Each case in the next test changes one thing in a fresh copy of it.
		MistingDevInfo dev = new MistingDevInfo(4, 1);
		MistingDevCmdDataFormat format = new MistingDevCmdDataFormat(dev);
		format.setAllWeekDay("0000000");
		format.setTimeCustomizable('0');
		format.setFreqCustomizable('0');
		format.setCustomizedTime("00000002359");
		format.setCustomizedTime("01100001000");
		format.setCustomizedFreq("0000003000005");
		return dev;
	}

	@Test
	public void simplifiedNimbleIsOneFullDayEveryDayWithOneCycle() {
		AppLauncher.phoneWithDevice();
		FunctionListActivity main = AppLauncher.start().get();
		assertTrue(main.isSimplifiedNimble(simplified()));

		// Rejected variants, each from a fresh base: a different time entry, an enabled second
		// slot, day 4 off, frequency not customizable, the first entry removed and the first
		// frequency disabled.
		MistingDevInfo dev = simplified();
		new MistingDevCmdDataFormat(dev).setCustomizedTime("00000002200");
		assertFalse(main.isSimplifiedNimble(dev));
		dev = simplified();
		dev.getCustomziedTime(1).setEnabled(true);
		assertFalse(main.isSimplifiedNimble(dev));
		dev = simplified();
		dev.setWeekDayStatus(4, false);
		assertFalse(main.isSimplifiedNimble(dev));
		dev = simplified();
		dev.setFreqCustomizable(false);
		assertFalse(main.isSimplifiedNimble(dev));
		dev = simplified();
		dev.removeCustomziedData(0);
		assertFalse(main.isSimplifiedNimble(dev));
		dev = simplified();
		dev.getCustomizedFreq(0).setEnabled(false);
		assertFalse(main.isSimplifiedNimble(dev));
	}

	@Test
	public void withoutTheServiceTheScreenAndSettingsUseTheNoDeviceKey() {
		AppLauncher.phoneWithDevice();
		FunctionListActivity main = AppLauncher.start().get();
		// Calling every bound connection's onServiceDisconnected leaves the app without an
		// executor. The Bluetooth button must still ask to enable the adapter.
		for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			connection.onServiceDisconnected(new ComponentName(main, MistingBLEServiceExecutor.class));
		}
		MistingAppGlobal app = MistingAppGlobal.getApp();
		assertNull(app.getExecutor());
		main.findViewById(R.id.bluetoothBtn).performClick();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		MistingDevInfo queried = new MistingDevInfo(10, 10);
		// With no device selected, stored info reads back as the same object with or without
		// NoDevSelectedDevInfoKey.
		app.setDevInfoQueryed(queried);
		assertSame(queried, app.getDevInfoQueryed());
		assertSame(queried, app.getDevInfoQueryed(MistingAppGlobal.NoDevSelectedDevInfoKey));
	}

	/**
	 * Commands that send's listener reports finished. JUnit makes a new instance for each test, so
	 * the list starts empty every time.
	 */
	private final List<IMistingDevCmd> finished = new ArrayList<IMistingDevCmd>();

	private IMistingDevCmd send(MistingBLEServiceExecutor executor, FunctionListActivity main) {
		MistingDevInfo dev = new MistingDevInfo(4, 1);
		dev.setPowerOn();
		// Command "1" built from powered-on info. The tests below show its replies read as power
		// results.
		IMistingDevCmd cmd = MistingDevCmdFactory.getFactory().getCommand("1", new MistingDevCmdDataFormat(dev), 0, main);
		cmd.setCmdExecListener(new ICmdExecListener() {
			@Override
			public void onCmdFinished(IMistingDevCmd c, int batchIdx) {
				finished.add(c);
			}

			@Override
			public void onCmdStarting(IMistingDevCmd c, int batchIdx) {
			}
		});
		executor.execCmd(cmd);
		return cmd;
	}

	static void piece(MistingBLEServiceExecutor executor, String text) {
		// Feeds bytes to the executor as if they had arrived. The length is the char count, which
		// equals the byte count for ASCII text.
		executor.asyncTryParseBuf(text.getBytes(), text.length());
	}

	@Test
	public void executorAssemblesRepliesFromPiecesAndReportsFailures() {
		MistingDeviceStandIn device = AppLauncher.phoneWithDevice();
		FunctionListActivity main = AppLauncher.start().get();
		MistingBLEServiceExecutor executor = (MistingBLEServiceExecutor) MistingAppGlobal.getApp().getExecutor();
		// One known device, selected at index 0, lets command c connect. The device is then
		// silenced so only piece delivers replies.
		executor.setDevices(new java.util.LinkedHashSet<>(java.util.Collections.singleton(device.getDevice())));
		executor.setSelectedDevIndex(0);
		IMistingDevCmd connect = MistingDevCmdFactory.getFactory().getCommand("c", new MistingDevCmdDataFormat(new MistingDevInfo(4, 1)), 0, main);
		executor.execCmd(connect);
		AppJobsTest.idle(1000);
		assertTrue(executor.isConnected());
		device.setSilent(true);

		IMistingDevCmd power = send(executor, main);
		// A reply split over three pieces completes only with the piece holding the final dot, so
		// nothing finishes before it.
		piece(executor, "EE1");
		piece(executor, "1");
		assertTrue(finished.isEmpty());
		piece(executor, "0.");
		assertEquals("0", power.getReturnCode());
		assertEquals("Power succeeded", power.getResultMsg());

		power = send(executor, main);
		piece(executor, "EE111.");
		assertEquals("1", power.getReturnCode());
		assertEquals("Power failed", power.getResultMsg());

		power = send(executor, main);
		// This reply ends the command with a Bluetooth error message but keeps the connection.
		// Three commands have now finished and the executor is idle.
		piece(executor, "EE120.");
		assertTrue(power.getResultMsg().startsWith("Bluetooth error:"));
		assertTrue(executor.isConnected());
		assertEquals(3, finished.size());
		assertFalse(executor.isRunning());

		MistingDevCmdDataFormat format = new MistingDevCmdDataFormat(new MistingDevInfo(4, 1));
		MistingDevBatchCmd batch = new MistingDevBatchCmd(format, false);
		batch.addIMistingDevCmd(MistingDevCmdFactory.getFactory().getCommand("1", format, 0, main));
		batch.addIMistingDevCmd(MistingDevCmdFactory.getFactory().getCommand("2", format, 0, main));
		executor.execCmd(batch);
		// Two replies in one piece finish both batch entries. The batch joins their messages, each
		// followed by a newline.
		piece(executor, "EE110.EE121.");
		assertEquals("Power succeeded\nMode failed\n", batch.getResultMsg());
	}

	@Test
	public void pickerSelectsTheFirstItemAndMovesWithinItsItems() {
		// Traces the index: null with no items, 0 after the first addData, and 0 again after
		// setData. It then stops at the last of three after dragging five rows, and moves one back
		// after dragging -1. The out-of-range setSelected(3) leaves it unchanged, and it is null
		// once the list is empty.
		PickerScrollView picker = new PickerScrollView(RuntimeEnvironment.getApplication(), null);
		assertNull(picker.getSelectedData());
		PickerScrollView.PickerData first = new PickerScrollView.PickerData();
		first.textVal = "a";
		picker.addData(first);
		assertEquals("a", picker.getSelectedData().textVal);

		List<PickerScrollView.PickerData> items = new ArrayList<PickerScrollView.PickerData>();
		for (String text : new String[] {"x", "y", "z"}) {
			PickerScrollView.PickerData item = new PickerScrollView.PickerData();
			item.textVal = text;
			items.add(item);
		}
		picker.setData(items);
		assertEquals("x", picker.getSelectedData().textVal);
		AppJobsTest.drag(picker, 5);
		assertEquals("z", picker.getSelectedData().textVal);
		AppJobsTest.drag(picker, -1);
		assertEquals("y", picker.getSelectedData().textVal);
		picker.setSelected(3);
		assertEquals("y", picker.getSelectedData().textVal);
		picker.setData(new ArrayList<PickerScrollView.PickerData>());
		assertNull(picker.getSelectedData());
	}
}
