/*
 * Runs each user task of the app through its real activities, dialogs and pickers under
 * Robolectric. The tests run against the device that AppLauncher.phoneWithDevice sets up and check
 * that device's received messages and state exactly. startApp resets app statics, creates the
 * device and launches the main screen before every test. Helpers connect through the Bluetooth
 * dialog, click with the debounce cleared, drag pickers by whole rows and feed permission results.
 * Almost every action is followed by idle so tasks posted to the main looper run. Commands need a
 * connected device, so most tests call connect or connectPoweredOn first.
 */
package com.welretro.mistingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdFactory;
import com.welretro.mistingapp.stubs.AppLauncher;
import com.welretro.mistingapp.stubs.MistingDeviceStandIn;
import com.welretro.mistingapp.stubs.StandInBluetoothAdapter;
import com.welretro.mistingapp2.R;
import com.welretro.widget.PickerScrollView;

import java.io.InputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.slf4j.LoggerFactory;

/** One test a job of the app, run as its users run it. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

	/**
	 * Its recorded messages and state are what the tests assert on. j2 points this field at a
	 * second device it creates itself.
	 */
	private MistingDeviceStandIn device;
	private FunctionListActivity main;

	/**
	 * Clears app statics before AppLauncher runs, including a private map reached by reflection
	 * through its class name. This way neither the launch nor the test sees values left by an
	 * earlier test.
	 */
	@Before
	public void startApp() {
		// the app's own statics outlive one test
		MistingAppGlobal.CurrentLocale = null;
		AbstractMistingDevCmd.CmdNames = null;
		((Map<?, ?>) ReflectionHelpers.getStaticField(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.welretro.mistingapp.cmd.imp.MistingDevQueryCmd"),
				"timeSetSuccForDev")).clear();
		device = AppLauncher.phoneWithDevice();
		main = AppLauncher.start().get();
	}

	/**
	 * Advances the main looper's clock by millis and runs every task due within that span. The
	 * split idles in j1 and j13 rely on this to check a deadline from both sides.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private ToggleButton toggle(int id) {
		return main.findViewById(id);
	}

	/** A click long after the last one: the app's debounce reads the wall clock. */
	private static void click(View view) {
		// Zeroed before each click so no click in a quick series is dropped. idle(100) then lets
		// the work the click posted run before the caller asserts.
		ReflectionHelpers.setStaticField(MistingAppGlobal.class, "lastClickTime", 0L);
		view.performClick();
		idle(100);
	}

	/** Drags a picker up by rows items. */
	static void drag(PickerScrollView picker, int rows) {
		// Matches PickerScrollView.rowHeight, twice the 18 sp text size. With a scaled density of
		// 1 the row is 36 px, so drag(picker, 1) moves from y 200 to 164. The offset of -36 is
		// past -18, so the index goes up by one and the offset returns to 0. A negative rows value
		// drags down and moves the index back.
		float row = 2 * 18 * picker.getResources().getDisplayMetrics().scaledDensity;
		long t = SystemClock.uptimeMillis();
		// The whole distance arrives in one move event, so every row step happens in a single
		// onTouchEvent call. The up event then clears the offset.
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		picker.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 200 - rows * row, 0));
		picker.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 200 - rows * row, 0));
	}

	private BluetoothDialog openBluetoothDialog() {
		// The Bluetooth button asks the system to enable the adapter for a result. Answering
		// RESULT_OK and idling a second lets the app open its device dialog, which is then taken
		// as the latest dialog shown.
		click(main.findViewById(R.id.bluetoothBtn));
		Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
		idle(1000);
		return (BluetoothDialog) ShadowDialog.getLatestDialog();
	}

	private void connect() {
		// OK with the picker's default first entry connects. The button's selected state is how
		// the screen shows the connection.
		openBluetoothDialog().findViewById(R.id.okBtn).performClick();
		idle(1000);
		assertTrue(main.findViewById(R.id.bluetoothBtn).isSelected());
	}

	private void connectPoweredOn() {
		// Set before connecting, so the power toggle is on once the connection's query has been
		// answered.
		device.getState().setPowerOn();
		connect();
		assertTrue(toggle(R.id.powerCtlButton).isChecked());
	}

	private String lastMessage() {
		List<String> messages = device.getMessages();
		return messages.get(messages.size() - 1);
	}

	private static ListAppender<ILoggingEvent> logOf(Class<?> type) {
		// Logback appenders drop events until they are started. The appender stays on the logger
		// and collects every event logged from then on.
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
		return appender;
	}

	private static boolean logged(ListAppender<ILoggingEvent> appender, String part) {
		for (ILoggingEvent e : appender.list) {
			if (e.getFormattedMessage().contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void j1_startShowsSplashThenMainScreen() {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		assertNotNull(context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE"));
		assertTrue(MistingAppGlobal.getApp().getExecutor() instanceof MistingBLEServiceExecutor);

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("Misting", ((TextView) splash.findViewById(R.id.appName2)).getText().toString());
		assertEquals("", ((TextView) splash.findViewById(R.id.dateTextView)).getText().toString());
		idle(900);
		assertFalse(splash.isFinishing());
		idle(100);
		assertTrue(splash.isFinishing());
		assertEquals(FunctionListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		assertEquals("Power: OFF", text(R.id.powerCtlButton));
		assertEquals("Always spray", text(R.id.alwaysSprayingButton));
		assertEquals("Simplified nimble", text(R.id.simpleCustomizationButton));
		assertEquals("Nimble customization", text(R.id.advCustomizationButton));
		assertEquals("English", ((Spinner) main.findViewById(R.id.langSetSel)).getSelectedItem().toString());
		assertEquals("BLE", text(R.id.bluetoothBtn));
		assertEquals("No BLE selected", text(R.id.bluetoothSelBtn));
		assertEquals("Worked 000000 (hhmmss)", text(R.id.workingTimeView));
	}

	@Test
	public void j2_findAndConnectTheDevice() {
		// Creating this device makes the picker show two entries. The field now points to this
		// second device, so the messages checked below are the ones it received.
		device = new MistingDeviceStandIn("Mister 2", "00:11:22:33:44:66", true, 60);
		BluetoothDialog dialog = openBluetoothDialog();
		PickerScrollView picker = dialog.findViewById(R.id.bluetoothOptions);
		// Ten seconds of idle let the dialog fill the picker before its entries are counted.
		idle(10000);
		// The picker has no count getter, so its private list is read by reflection.
		assertEquals(2, ((List<?>) ReflectionHelpers.getField(picker, "data")).size());
		assertEquals("Mister", picker.getSelectedData().textVal);
		drag(picker, 1);
		dialog.findViewById(R.id.okBtn).performClick();
		// Runs main-looper tasks one at a time until the device holds two messages, rather than
		// idling for a fixed time.
		while (device.getMessages().size() < 2) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("EE0c0.", device.getMessages().get(0));
		assertEquals("Connect succeeded", ShadowToast.getTextOfLatestToast());
		idle(100);
		assertTrue(main.findViewById(R.id.bluetoothBtn).isSelected());
		assertEquals("Mister 2", text(R.id.bluetoothSelBtn));
	}

	@Test
	public void j2_cancelChangesNothingAndAnotherDeviceIsNotTheDevice() {
		// A second device named Headset. Dragging one row from the default entry selects it, and
		// choosing it brings a refusal toast and leaves the button unselected.
		new MistingDeviceStandIn("Headset", "66:77:88:99:AA:BB", false, 0);
		BluetoothDialog dialog = openBluetoothDialog();
		// Cancel must close the dialog without sending anything or selecting a device.
		dialog.findViewById(R.id.cancelBtn).performClick();
		idle(1000);
		assertFalse(dialog.isShowing());
		assertTrue(device.getMessages().isEmpty());
		assertNull(MistingAppGlobal.getApp().getExecutor().getSelectedDevice());

		dialog = openBluetoothDialog();
		PickerScrollView picker = dialog.findViewById(R.id.bluetoothOptions);
		drag(picker, 1);
		assertEquals("Headset", picker.getSelectedData().textVal);
		dialog.findViewById(R.id.okBtn).performClick();
		idle(1000);
		assertEquals("Not the misting device", ShadowToast.getTextOfLatestToast());
		assertFalse(main.findViewById(R.id.bluetoothBtn).isSelected());
	}

	@Test
	public void j3_queryFillsTheScreenAndRefreshes() {
		device.getState().setCustomizationMode('1');
		connect();
		// The connection's second message is EE000+ followed by 15 digits and a dot. substring(6,
		// 21) takes exactly those digits, and they must equal the device clock.
		assertTrue(device.getMessages().get(1).matches("EE000\\+\\d{15}\\."));
		assertEquals(device.getMessages().get(1).substring(6, 21), device.getClock());
		assertEquals("Worked 032507 (hhmmss)", text(R.id.workingTimeView));
		assertFalse(toggle(R.id.powerCtlButton).isChecked());
		assertTrue(toggle(R.id.advCustomizationButton).isChecked());

		device.getState().setPowerOn();
		// Thirty seconds of idle bring a repeated query that picks up the power change. The
		// working time grows from 032507 by about thirty seconds, so the pattern accepts 03253x or
		// 03254x.
		idle(30000);
		assertEquals("EE000.", lastMessage());
		assertTrue(text(R.id.workingTimeView).matches("Worked 0325[34]\\d \\(hhmmss\\)"));
		assertTrue(toggle(R.id.powerCtlButton).isChecked());
	}

	@Test
	public void j4_powerTogglesTheDeviceOrRollsBack() {
		ToggleButton power = toggle(R.id.powerCtlButton);
		// Without a connection the toggle is set back off, and a toast gives the reason.
		click(power);
		assertFalse(power.isChecked());
		assertEquals("Bluetooth not connected", ShadowToast.getTextOfLatestToast());

		connect();
		click(power);
		assertEquals("EE0100.", lastMessage());
		assertTrue(device.getState().isPowerOn());
		assertTrue(power.isChecked());
		assertEquals("Power succeeded", ShadowToast.getTextOfLatestToast());
		// The customization buttons follow the power state: enabled while on, disabled once off.
		assertTrue(toggle(R.id.simpleCustomizationButton).isEnabled());
		click(power);
		assertFalse(device.getState().isPowerOn());
		assertFalse(toggle(R.id.simpleCustomizationButton).isEnabled());

		// With the device silent, the reply is fed straight into the executor. EE111. is the reply
		// that AppRulesTest shows ending a power command as failed, so the toggle must roll back.
		device.setSilent(true);
		click(power);
		AppRulesTest.piece((MistingBLEServiceExecutor) MistingAppGlobal.getApp().getExecutor(), "EE111.");
		idle(100);
		assertFalse(power.isChecked());
		assertEquals("Power failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j5_alwaysSpraySendsModeZeroOnlyWhenItDiffers() {
		device.getState().setCustomizationMode('1');
		connectPoweredOn();
		click(toggle(R.id.alwaysSprayingButton));
		assertEquals("EE0200.", lastMessage());
		assertEquals('0', device.getState().getCustomizationMode());
		assertTrue(toggle(R.id.alwaysSprayingButton).isChecked());
		// A second click while this mode is already set must send nothing and keep the button
		// checked.
		int sent = device.getMessages().size();
		click(toggle(R.id.alwaysSprayingButton));
		assertEquals(sent, device.getMessages().size());
		assertTrue(toggle(R.id.alwaysSprayingButton).isChecked());
	}

	@Test
	public void j6_simplifiedNimbleSendsTheBatch() {
		connectPoweredOn();
		click(toggle(R.id.simpleCustomizationButton));
		// Cancelling the dialog leaves Always spray checked and Simplified nimble off.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
		idle(100);
		assertTrue(toggle(R.id.alwaysSprayingButton).isChecked());
		assertFalse(toggle(R.id.simpleCustomizationButton).isChecked());

		click(toggle(R.id.simpleCustomizationButton));
		WorkFreqDialog dialog = (WorkFreqDialog) ShadowDialog.getLatestDialog();
		// The test drags three rows down the work list and one down the frequency list before
		// pressing OK. The batch that follows is checked message for message and in order. The
		// device state must then show work time 10, pause time 8 and an end hour of 23.
		drag((PickerScrollView) dialog.findViewById(R.id.workOptions), 3);
		drag((PickerScrollView) dialog.findViewById(R.id.freqOptions), 1);
		int sent = device.getMessages().size();
		dialog.findViewById(R.id.okBtn).performClick();
		idle(1000);
		assertEquals(Arrays.asList("EE0201.", "EE03000.", "EE03010.", "EE03020.", "EE03030.", "EE03040.", "EE03050.",
				"EE03060.", "EE0400.", "EE0500.", "EE06000000002359.", "EE0700000001000008."),
				device.getMessages().subList(sent, device.getMessages().size()));
		MistingDevInfo state = device.getState();
		assertTrue(state.isNimbleSet() && state.isWeekDayOn(6) && state.isTimeCustomaizable());
		assertEquals(10, state.getCustomizedFreq(0).getWorkTime());
		assertEquals(8, state.getCustomizedFreq(0).getPauseTime());
		assertEquals(23, state.getCustomziedTime(0).getToHour());
		assertTrue(toggle(R.id.simpleCustomizationButton).isChecked());
		assertFalse(toggle(R.id.alwaysSprayingButton).isChecked());
	}

	@Test
	public void j7_nimbleCustomizationEditsACopyAndSendsWhatChanged() {
		connectPoweredOn();
		click(toggle(R.id.advCustomizationButton));
		// The edit screen is built separately from the intent main started, so its result is later
		// handed to main by hand with receiveResult.
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		NimbleCustomizationActivity nimble = Robolectric.buildActivity(NimbleCustomizationActivity.class, edit).setup().get();
		nimble.findViewById(R.id.toggleButton1).performClick();
		nimble.findViewById(R.id.timeSetOnBtn).performClick();
		nimble.findViewById(R.id.freqSetOnBtn).performClick();
		nimble.findViewById(R.id.timeSwitchB).performClick();
		click(nimble.findViewById(R.id.timeBtnB1));
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Setting 06:30 as slot B's first time makes its second time show 06:31, as asserted
		// below.
		picker.updateTime(6, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) nimble.findViewById(R.id.toWorkOpt)).setSelection(7);
		idle(100);
		assertEquals("06:30", ((TextView) nimble.findViewById(R.id.timeBtnB1)).getText().toString());
		assertEquals("06:31", ((TextView) nimble.findViewById(R.id.timeBtnB2)).getText().toString());
		click(nimble.findViewById(R.id.okBtn));
		assertTrue(nimble.isFinishing());
		// After OK, the app's shared nimble info already holds customization mode 0 before main
		// has seen the result.
		assertEquals('0', MistingAppGlobal.getApp().getNimbleDevInfo().getCustomizationMode());

		int sent = device.getMessages().size();
		// Only now does main send the changes. The checks read messages at fixed positions from
		// the count taken just before, plus the last one.
		shadowOf(main).receiveResult(edit, shadowOf(nimble).getResultCode(), shadowOf(nimble).getResultIntent());
		idle(1000);
		assertEquals("EE0201.", device.getMessages().get(sent));
		assertEquals("EE03000.", device.getMessages().get(sent + 1));
		assertEquals("EE06001006300631.", device.getMessages().get(sent + 10));
		assertEquals("EE0700000006000005.", lastMessage());
		assertTrue(device.getState().isNimbleSet());
		assertEquals(60, device.getState().getCustomizedFreq(0).getWorkTime());
		assertTrue(toggle(R.id.advCustomizationButton).isChecked());

		click(toggle(R.id.alwaysSprayingButton));
		click(toggle(R.id.advCustomizationButton));
		edit = shadowOf(main).getNextStartedActivityForResult().intent;
		nimble = Robolectric.buildActivity(NimbleCustomizationActivity.class, edit).setup().get();
		// Back opens a dialog, and its cancel button makes the screen's result RESULT_CANCELED.
		// Passing that result to main must send nothing and keep Always spray checked.
		nimble.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(nimble).getResultCode());
		sent = device.getMessages().size();
		shadowOf(main).receiveResult(edit, Activity.RESULT_CANCELED, null);
		idle(100);
		assertEquals(sent, device.getMessages().size());
		assertTrue(toggle(R.id.alwaysSprayingButton).isChecked());
		assertFalse(toggle(R.id.advCustomizationButton).isChecked());
	}

	/** A finger's tap at the middle of a view, through the window as a phone delivers it. */
	private static void tap(View view) {
		// The view centre's window coordinates are dispatched to the root view. The touch
		// therefore goes through the layout's hit testing and any view in front of the target,
		// which performClick skips.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/**
	 * A fixed screen size and density give the row layout known widths for the fit check below.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void j8_advancedCustomizationReturnsTheRowsShown() {
		// Two setCustomizedTime calls and one setCustomizedFreq call leave two rows on the screen,
		// as asserted below.
		MistingDevInfo data = new MistingDevInfo(10, 10);
		MistingDevCmdDataFormat format = new MistingDevCmdDataFormat(data);
		format.setCustomizationMode('2');
		format.setTimeCustomizable('0');
		format.setFreqCustomizable('0');
		format.setCustomizedTime("00008001200");
		format.setCustomizedFreq("0000010000020");
		format.setCustomizedTime("01014001600");
		Intent intent = new Intent(main, AdvancedCustomizationActivity.class).putExtra("SetData", data);
		AdvancedCustomizationActivity adv = Robolectric.buildActivity(AdvancedCustomizationActivity.class, intent).setup().get();
		android.widget.LinearLayout rows = adv.findViewById(R.id.layInScrollView);
		assertEquals(2, rows.getChildCount());
		// Ten adds from two rows still leave ten rows, so adding stops at ten. Three removes then
		// leave seven.
		for (int i = 0; i < 10; i++) {
			adv.findViewById(R.id.addBtn).performClick();
		}
		assertEquals(10, rows.getChildCount());
		adv.findViewById(R.id.removeBtn).performClick();
		adv.findViewById(R.id.removeBtn).performClick();
		adv.findViewById(R.id.removeBtn).performClick();
		assertEquals(7, rows.getChildCount());
		idle(100);
		ViewGroup newRow = (ViewGroup) rows.getChildAt(2);
		// Every control in both halves of the third row must end within its half's width at this
		// screen size.
		for (int half = 0; half < 2; half++) {
			ViewGroup controls = (ViewGroup) newRow.getChildAt(half);
			for (int i = 0; i < controls.getChildCount(); i++) {
				assertTrue(controls.getChildAt(i).getRight() <= controls.getWidth());
			}
		}
		tap(((ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getChildAt(2));
		ViewGroup newTimes = (ViewGroup) newRow.getChildAt(0);
		// The third row's time fields start disabled, and tapping its toggle enables them.
		assertFalse(newTimes.getChildAt(0).isEnabled());
		tap(newTimes.getChildAt(2));
		assertTrue(((ToggleButton) newTimes.getChildAt(2)).isChecked());
		assertTrue(newTimes.getChildAt(0).isEnabled() && newTimes.getChildAt(1).isEnabled());
		ViewGroup cycle = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
		EditText work = (EditText) cycle.getChildAt(0);
		EditText pause = (EditText) cycle.getChildAt(1);
		type(work, "10");
		type(pause, "2");
		assertEquals("10", work.getText().toString());
		// Moving focus back to the work field makes the screen replace the pause value of 2 with
		// 5.
		work.requestFocus();
		assertEquals("5", pause.getText().toString());
		type(pause, "30");
		adv.findViewById(R.id.okBtn).performClick();

		// The result carries the edited data under SetDataBack, including the disabled second row
		// and the enabled third row.
		assertEquals(Activity.RESULT_OK, shadowOf(adv).getResultCode());
		MistingDevInfo back = (MistingDevInfo) shadowOf(adv).getResultIntent().getSerializableExtra("SetDataBack");
		assertEquals("08:00", String.format("%02d:%02d", back.getCustomziedTime(0).getFromHour(), back.getCustomziedTime(0).getFromMin()));
		assertFalse(back.getCustomziedTime(1).isEnabled());
		assertTrue(back.getCustomziedTime(2).isEnabled());
		assertEquals(10, back.getCustomizedFreq(0).getWorkTime());
		assertEquals(30, back.getCustomizedFreq(0).getPauseTime());

		connectPoweredOn();
		// The result goes straight to onActivityResult with the advanced request code. The device
		// must then show the advanced setting with the same rows.
		main.onActivityResult(FunctionListActivity.REQCODE_ADV, Activity.RESULT_OK, shadowOf(adv).getResultIntent());
		idle(1000);
		assertTrue(device.getState().isAdvSet());
		assertFalse(device.getState().getCustomziedTime(1).isEnabled());
		assertEquals(30, device.getState().getCustomizedFreq(0).getPauseTime());
	}

	/** Focuses a field, clears it and types the digits one by one. */
	private static void type(EditText field, String digits) {
		// Each append is its own edit, so text watchers see the value grow one digit at a time, as
		// typing would.
		field.requestFocus();
		field.getText().clear();
		for (char digit : digits.toCharArray()) {
			field.getText().append(digit);
		}
	}

	@Test
	public void j9_helpShowsThePageOfEachScreenAndLanguage() throws Exception {
		for (String lang : new String[] {"en", "zh"}) {
			MistingAppGlobal.CurrentLocale = new java.util.Locale(lang);
			for (int type : new int[] {HelpActivity.HelpType_Simple, HelpActivity.HelpType_Advanced}) {
				Intent intent = new Intent(main, HelpActivity.class).putExtra("HelpType", type);
				HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
				String url = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
				// A type of 2 maps to the ad folder and any other value to sp. With zh and type 2,
				// the page is help_doc/zh/ad-android/help.html.
				String path = "help_doc/" + lang + "/" + (type == 2 ? "ad" : "sp") + "-android/help.html";
				assertEquals("file:///android_asset/" + path, url);
				// The asset must exist and contain a second-level heading.
				try (InputStream page = help.getAssets().open(path)) {
					assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h2>"));
				}
				help.findViewById(R.id.backBtn).performClick();
				assertTrue(help.isFinishing());
			}
		}
		MistingAppGlobal.CurrentLocale = java.util.Locale.ENGLISH;
		// The guide button on the nimble screen must open help with type 1.
		Intent edit = new Intent(main, NimbleCustomizationActivity.class).putExtra("SetData", new MistingDevInfo(4, 1));
		NimbleCustomizationActivity nimble = Robolectric.buildActivity(NimbleCustomizationActivity.class, edit).setup().get();
		click(nimble.findViewById(R.id.guidBtn));
		assertEquals(1, shadowOf(nimble).getNextStartedActivity().getIntExtra("HelpType", 0));
	}

	@Test
	public void j10_languageRebuildsTheScreen() {
		// The open permission request is answered before each language switch, so no switch
		// happens while a request is open.
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		Spinner lang = main.findViewById(R.id.langSetSel);
		// Item 1 is Chinese, and the rebuilt screen must show Chinese texts. Item 0 later brings
		// English back.
		lang.setSelection(1);
		idle(100);
		assertEquals("电源：关", text(R.id.powerCtlButton));
		assertEquals("未选择蓝牙设备", text(R.id.bluetoothSelBtn));
		assertEquals("中文", ((Spinner) main.findViewById(R.id.langSetSel)).getSelectedItem().toString());
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		((Spinner) main.findViewById(R.id.langSetSel)).setSelection(0);
		idle(100);
		assertEquals("Power: OFF", text(R.id.powerCtlButton));
	}

	@Test
	public void j11_backTwiceWithinTwoSecondsExits() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// With this manager, exit throws instead of ending the JVM, while every other check
		// passes. The first back armed the exit, so the second must reach System.exit(0). The old
		// manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			// Reached only if the second back doesn't exit.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void j12_bluetoothOffClearsDevicesAndSelection() {
		connect();
		ICmdExecutor executor = MistingAppGlobal.getApp().getExecutor();
		assertNotNull(executor.getSelectedDevice());
		// Turning the adapter off must empty the executor's device list, selected device and
		// index.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle(100);
		assertNull(executor.getDevices());
		assertNull(executor.getSelectedDevice());
		assertEquals(-1, executor.getSelectedDevIndex());
	}

	@Test
	public void j13_unansweredCommandTimesOutAfterTenSeconds() {
		connect();
		device.setSilent(true);
		click(toggle(R.id.powerCtlButton));
		// The executor must still be running at 9.8 s. At 10 s it must have stopped with a timeout
		// toast and the toggle rolled back.
		idle(9800);
		assertTrue(MistingAppGlobal.getApp().getExecutor().isRunning());
		idle(200);
		assertFalse(MistingAppGlobal.getApp().getExecutor().isRunning());
		assertEquals("Device respond timeout", ShadowToast.getTextOfLatestToast());
		assertFalse(toggle(R.id.powerCtlButton).isChecked());
	}

	@Test
	public void j14_uncaughtExceptionIsLogged() {
		ListAppender<ILoggingEvent> log = logOf(MistingAppCrashHandler.class);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof MistingAppCrashHandler);
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException("sprayer jammed"));
		assertTrue(logged(log, "java.lang.IllegalStateException: sprayer jammed"));
		// The logged text must include the stack trace, whose frames name this test class.
		assertTrue(logged(log, "at com.welretro.mistingapp.AppJobsTest"));
	}

	@Test
	public void j15_debugServerAnswersOnChannelEleven() throws Exception {
		new DebugBluetoothServerConnection().start();
		BluetoothServerSocket server = null;
		// The server opens its channel on its own thread, so this polls every 10 ms for up to 500
		// tries, about five seconds.
		for (int i = 0; i < 500 && server == null; i++) {
			Thread.sleep(10);
			server = StandInBluetoothAdapter.rfcommServer(11);
		}
		// A connection from the device yields the socket whose streams exchange uses.
		BluetoothSocket socket = shadowOf(server).deviceConnected(device.getDevice());
		assertEquals("EE1303.", exchange(socket, "EE03030."));
		String query = MistingDevCmdFactory.getTestResponse(0, "0", "0");
		assertEquals(query, exchange(socket, "EE000."));
	}

	private static String exchange(BluetoothSocket socket, String request) throws Exception {
		// Writes the request into the socket's incoming side. The reply is then read a byte at a
		// time until a non-empty reply ends with a dot, each byte taken as one char.
		shadowOf(socket).getInputStreamFeeder().write(request.getBytes());
		InputStream in = shadowOf(socket).getOutputStreamSink();
		StringBuilder reply = new StringBuilder();
		while (reply.length() == 0 || reply.charAt(reply.length() - 1) != '.') {
			reply.append((char) in.read());
		}
		return reply.toString();
	}

	@Test
	public void j18_permissionsAreRequestedAndTheResultLogged() {
		String[] wanted = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION};
		// The main screen's request must use PERMISSION_REQCODE and ask for exactly these three
		// permissions in this order.
		assertEquals(FunctionListActivity.PERMISSION_REQCODE, shadowOf(main).getLastRequestedPermission().requestCode);
		assertEquals(Arrays.asList(wanted), Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
		ListAppender<ILoggingEvent> log = logOf(FunctionListActivity.class);
		// A granted answer must be logged with true for the storage permission.
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		assertTrue(logged(log, "request android.permission.WRITE_EXTERNAL_STORAGE return true"));
	}

	@Test
	public void j18_aLanguageSwitchWhileTheRequestIsOpenIsTakenAsCancelled() {
		// A French phone locale is set only while a new main screen starts. It is restored in
		// finally so later tests keep the phone's own locale. The screen still comes up in
		// English.
		java.util.Locale phone = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.FRANCE);
		try {
			MistingAppGlobal.CurrentLocale = null;
			main = AppLauncher.start().get();
			idle(100);
		} finally {
			java.util.Locale.setDefault(phone);
		}
		assertEquals("Power: OFF", text(R.id.powerCtlButton));
		((Spinner) main.findViewById(R.id.langSetSel)).setSelection(1);
		idle(100);
		assertEquals("电源：关", text(R.id.powerCtlButton));
		// After switching to Chinese while the request is still open, a denied answer must be
		// logged as false.
		ListAppender<ILoggingEvent> log = logOf(FunctionListActivity.class);
		answerPermissions(PackageManager.PERMISSION_DENIED);
		assertTrue(logged(log, "request android.permission.WRITE_EXTERNAL_STORAGE return false"));
	}

	/** The system's answer to the main screen's permission request, through the framework's path. */
	private void answerPermissions(int answer) {
		// Each asked permission gets the same answer, packed into the two extras a permission
		// result carries.
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		Arrays.fill(results, answer);
		Intent result = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// The @android:requestPermissions: who string routes this result to the activity's
		// permission callback instead of onActivityResult.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
				ClassParameter.from(String.class, "@android:requestPermissions:"),
				ClassParameter.from(int.class, FunctionListActivity.PERMISSION_REQCODE),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result),
				ClassParameter.from(String.class, "test"));
	}
}
