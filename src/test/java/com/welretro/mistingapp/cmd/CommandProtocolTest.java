/*
 * Exercises the misting command classes against their text wire format. Requests pack as "EE0", a
 * command id, a sub id and a body, ending in ".". Replies come back as "EE1", the same id, a
 * return code and sometimes an echo of the index or slot. Every command is built through the
 * factory on one MistingDevCmdDataFormat wrapped around a MistingDevInfo, so packing reads that
 * device info and unpacking writes into it. JUnit makes a fresh instance per test, so dev starts
 * from defaults each time; that is why power packs "EE0101." in the batch test but "EE0100." after
 * setPowerOn.
 */
package com.welretro.mistingapp.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welretro.mistingapp.MistingDevInfo;
import com.welretro.mistingapp.cmd.imp.MistingDevBatchCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdException;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdFactory;
import com.welretro.mistingapp.cmd.imp.MistingDevQueryCmd;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The wire format, the data format's checks and the device info's slot rules. */
public class CommandProtocolTest {

	/**
	 * Ten time slots and ten frequency slots; the (4, 1) device below shows what these limits do
	 * to slot numbers.
	 */
	private final MistingDevInfo dev = new MistingDevInfo(10, 10);
	private final MistingDevCmdDataFormat format = new MistingDevCmdDataFormat(dev);

	/**
	 * The index picks the week day or slot the command packs; the last factory argument is null
	 * throughout.
	 */
	private IMistingDevCmd cmd(String id, int index) {
		return MistingDevCmdFactory.getFactory().getCommand(id, format, index, null);
	}

	/**
	 * Passes only when MistingDevCmdException is thrown; any other exception escapes, and a silent
	 * accept reaches fail.
	 */
	private static void rejects(IMistingDevCmd cmd, String response) {
		try {
			cmd.unpackResponse(response);
			fail("accepted " + response);
		} catch (MistingDevCmdException e) {
			// rejected
		}
	}

	@Test
	public void j16_requestsPackAndResponsesUnpack() {
		dev.setPowerOn();
		format.setCustomizationMode('2');
		format.setSpecWeekDay(3, '1');
		format.setTimeCustomizable('0');
		format.setCustomizedTime("01006301800");
		format.setCustomizedFreq("0100350000123");
		// Trace: "EE0" + id "1" + sub id "0" + body "0", the power-on value.
		assertEquals("EE0100.", cmd("1", 0).packRequest());
		assertEquals("EE0202.", cmd("2", 0).packRequest());
		assertEquals("EE03031.", cmd("3", 3).packRequest());
		assertEquals("EE0400.", cmd("4", 0).packRequest());
		assertEquals("EE0501.", cmd("5", 0).packRequest());
		// Slot 1 packs the whole 11-character string set above after the sub id: "EE06" + "0" +
		// "01006301800".
		assertEquals("EE06001006301800.", cmd("6", 1).packRequest());
		assertEquals("EE0700100350000123.", cmd("7", 1).packRequest());
		assertEquals("EE0c0.", cmd("c", 0).packRequest());
		assertEquals("EE000.", cmd("0", 0).packRequest());

		IMistingDevCmd power = cmd("1", 0);
		power.unpackResponse("EE110.");
		assertEquals("0", power.getReturnCode());
		IMistingDevCmd weekday = cmd("3", 3);
		// The weekday reply echoes day 3 after code "0"; "EE13034." below is rejected for echoing
		// 4.
		weekday.unpackResponse("EE1303.");
		assertEquals("0", weekday.getReturnCode());
		IMistingDevCmd timeSet = cmd("6", 1);
		timeSet.unpackResponse("EE16101.");
		assertEquals("1", timeSet.getReturnCode());
		MistingDevInfo unqueried = new MistingDevInfo(10, 10);
		unqueried.setDeviceId("00:11:22:33:44:77");
		MistingDevQueryCmd powerQuery = (MistingDevQueryCmd) MistingDevCmdFactory.getFactory().getCommand("0",
				new MistingDevCmdDataFormat(unqueried), 0, null);
		// With sub id "1" the query asks for one field; the reply record, sub id "1" and value
		// "0", turns power on in the device info behind this second format.
		powerQuery.setSubId("1");
		assertEquals("EE0001.", powerQuery.packRequest());
		powerQuery.unpackResponse("EE10010.");
		assertTrue(unqueried.isPowerOn());
		try {
			// An id the factory does not know throws from getCommand itself.
			cmd("9", 0);
			fail("unknown id accepted");
		} catch (MistingDevCmdException e) {
			// rejected
		}
	}

	@Test
	public void malformedResponsesAreRejected() {
		IMistingDevCmd power = cmd("1", 0);
		// Each reply breaks one rule: null, no return code, wrong prefix, request direction "EE0",
		// id 2 instead of 1, no closing ".".
		rejects(power, null);
		rejects(power, "EE11.");
		rejects(power, "XX110.");
		rejects(power, "EE010.");
		rejects(power, "EE120.");
		rejects(power, "EE1100");
		assertEquals("0", power.getReturnCode());
		rejects(cmd("3", 3), "EE13034.");
		rejects(cmd("6", 1), "EE1601.");
		// Slot replies must carry a two-digit slot echo after the code; "EE1601." has one digit
		// and "EE170123." has three.
		rejects(cmd("7", 1), "EE170123.");
	}

	@Test
	public void queryAllRepliesApplyEachRecordAndStopAtAFailingOne() {
		IMistingDevCmd query = cmd("0", 0);
		query.unpackResponse(MistingDevCmdFactory.getTestResponse(0, "0", "0"));
		assertEquals("0", query.getReturnCode());
		assertEquals("244500", format.getRunningTime());
		assertTrue(dev.isPowerOn() && dev.isAdvSet() && dev.isTimeCustomaizable());
		assertFalse(dev.isFreqCustomizable());
		assertEquals("0101100", format.getAllWeekDays());
		assertEquals("04023582335", format.getCustomizedTime(4));
		assertEquals("0300003584600", format.getCustomizedFreq(3));

		MistingDevInfo other = new MistingDevInfo(10, 10);
		IMistingDevCmd failing = MistingDevCmdFactory.getFactory().getCommand("0", new MistingDevCmdDataFormat(other), 0, null);
		// Records end with ",". The first, code "0" and sub id "0", sets running time "032507", so
		// hours read 3. The second has code "1", so unpacking stops: its power value is not
		// applied and the third record is never read.
		failing.unpackResponse("EE1000032507,EE10110,EE10020,.");
		assertEquals("1", failing.getReturnCode());
		assertEquals(3, other.getRunningHours());
		assertFalse(other.isPowerOn());

		// Rejected in turn: no "," before ".", id 1 instead of 0, unknown sub id 9, and a time
		// record shorter than 11 characters.
		rejects(cmd("0", 0), "EE1000032507.");
		rejects(cmd("0", 0), "EE1100032507,.");
		rejects(cmd("0", 0), "EE1009032507,.");
		rejects(cmd("0", 0), "EE1006001,.");
	}

	@Test
	public void batchRepliesAreSplitInOrderAndTooFewFail() {
		MistingDevBatchCmd batch = new MistingDevBatchCmd(format, true);
		IMistingDevCmd power = cmd("1", 0);
		IMistingDevCmd mode = cmd("2", 0);
		batch.addIMistingDevCmd(power);
		batch.addIMistingDevCmd(mode);
		batch.addIMistingDevCmd(cmd("3", 5));
		// Members' requests are joined in the order they were added.
		assertEquals("EE0101.EE0200.EE03051.", batch.packRequest());
		// The reply is split at each "." and the parts go to the members in order.
		batch.unpackResponse("EE110.EE121.EE1305.");
		assertEquals("0", power.getReturnCode());
		assertEquals("1", mode.getReturnCode());
		// The batch reports "1", the mode member's code, although the other two members returned
		// "0".
		assertEquals("1", batch.getReturnCode());

		MistingDevBatchCmd shortReply = new MistingDevBatchCmd(format, true);
		IMistingDevCmd first = cmd("1", 0);
		shortReply.addIMistingDevCmd(first);
		shortReply.addIMistingDevCmd(cmd("2", 0));
		try {
			// One reply for two members throws, after the first member has already taken its part.
			shortReply.unpackResponse("EE110.");
			fail("too few replies accepted");
		} catch (MistingDevCmdException e) {
			assertEquals("0", first.getReturnCode());
		}
		try {
			// A query cannot join a batch; the failed add leaves two members.
			shortReply.addIMistingDevCmd(cmd("0", 0));
			fail("query joined a batch");
		} catch (MistingDevCmdException e) {
			assertEquals(2, shortReply.getCmdSegSize());
		}
	}

	@Test
	public void dataFormatChecksLengthsAndClampsFields() {
		// The negative last field becomes "00".
		format.setRunningTime("9092-2");
		assertEquals("909200", format.getRunningTime());
		// Hours past range become 23, and the negative minute fields become 58 and 59.
		format.setCustomizedTime("02154-175-2");
		assertEquals("02123582359", format.getCustomizedTime(2));
		// Slots never set read back as defaults.
		assertEquals("05100000001", format.getCustomizedTime(5));
		assertEquals("0610000300005", format.getCustomizedFreq(6));
		// An unknown mode falls back to '0', and power status '2' does not turn power on.
		format.setCustomizationMode('7');
		assertEquals('0', format.getCustomizationMode());
		format.setPowerStatus('2');
		assertFalse(dev.isPowerOn());
		// Each input is one character shorter than the lengths used elsewhere: 6, 7, 11 and 13.
		for (Runnable bad : new Runnable[] {
				() -> format.setRunningTime("12345"),
				() -> format.setAllWeekDay("000000"),
				() -> format.setCustomizedTime("0100630180"),
				() -> format.setCustomizedFreq("010035000123")}) {
			try {
				bad.run();
				fail("accepted a wrong length");
			} catch (MistingDevCmdException e) {
				// rejected
			}
		}
	}

	@Test
	public void devInfoClampsSlotsPairsRemovalAndClonesApart() {
		// Slot numbers past the end land on the last slot. Time slot 07 is stored at 3 and read
		// back at 9, and frequency slot 05 lands at 0.
		MistingDevInfo nimble = new MistingDevInfo(4, 1);
		MistingDevCmdDataFormat nf = new MistingDevCmdDataFormat(nimble);
		nf.setCustomizedTime("07008001000");
		nf.setCustomizedTime("02008001000");
		nf.setCustomizedFreq("0500003000005");
		assertEquals(3, nimble.getCustomziedTime(9).getSeqNum());
		assertEquals(0, nimble.getCustomizedFreq(5).getSeqNum());
		nimble.setWeekDayStatus(9, true);
		assertTrue(nimble.isWeekDayOn(6));

		// The clone's slots are separate objects, so changes to the copy leave nimble's slots in
		// place and enabled.
		MistingDevInfo copy = nimble.clone();
		copy.getCustomziedTime(3).setEnabled(false);
		copy.removeCustomziedData(2);
		assertTrue(nimble.getCustomziedTime(3).isEnabled());
		assertEquals(2, nimble.getCustomizationTimeSize());
		assertEquals(1, copy.getCustomizationFreqSize());
		copy.disableCustomizedData(0);
		copy.removeCustomziedData(0);
		assertEquals(0, copy.getCustomizationFreqSize());
		assertTrue(nimble.getCustomizedFreq(0).isEnabled());
		nimble.cloneFrom(copy);
		assertEquals(1, nimble.getCustomizationTimeSize());

		format.setCustomizedTime("04008001000");
		format.setCustomizedFreq("0400003000005");
		// Disable and remove act on the time slot and the frequency slot of the same number
		// together.
		dev.disableCustomizedData(4);
		assertFalse(dev.getCustomizedFreq(4).isEnabled());
		dev.removeCustomziedData(4);
		assertNull(dev.getCustomziedTime(4));
		assertNull(dev.getCustomizedFreq(4));

		MistingDevInfo.CustomizedTime late = new MistingDevInfo.CustomizedTime();
		late.setFromHour(25);
		late.setFromMin(10);
		assertEquals(23, late.getFromHour());
		assertEquals(58, late.getFromMin());
		assertEquals(1, late.getToMin());
		MistingDevInfo.CustomizedFreq a = new MistingDevInfo.CustomizedFreq();
		MistingDevInfo.CustomizedFreq b = a.clone();
		a.setWorkTime(1);
		b.setWorkTime(2);
		// a and b differ only in work time and still compare equal.
		assertEquals(a, b);
		assertEquals(5, a.getPauseTime());
	}

	@Test
	public void j17_manualChecksPrintAndEnd() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally restores System.out even when a main method throws.
		System.setOut(new PrintStream(printed, true));
		try {
			MistingDevInfo.main(new String[0]);
			MistingDevCmdDataFormat.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.startsWith("0" + System.lineSeparator() + "2"));
		assertTrue(text.contains("customization mode:2"));
		assertTrue(text.trim().endsWith("week days str:1001101"));
	}
}
