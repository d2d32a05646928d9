/*
 * Sends a weekday index followed by that day's setting from the data format and records the
 * single-digit weekday the device echoes back. The weekday also serves as the sequence number, and
 * toString shows sent and echoed weekday together.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevWeekdaySetCmd extends AbstractMistingDevCmd {
	
	/**
	 * -1 marks a weekday not yet set or not yet echoed.
	 */
	protected int setWeekDay = -1;
	protected int backWeekDay = -1;
	
	public MistingDevWeekdaySetCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat, int weekDay) {
		super(mistingDevCmdDataFormat);
		this.setWeekDay = weekDay;
	}
	
	@Override
	public String getCommandString() {
		// For weekday 3 whose setting renders as "1", the payload is "31".
		return String.valueOf(setWeekDay) + String.valueOf(mistingDevCmdDataFormat.getSpecWeekDay(setWeekDay));
	}

	@Override
	public void setCommandResult(String res) {
		
		// The echo must be exactly one character, e.g. "3" parses to 3; a non-digit throws
		// NumberFormatException.
		if (res == null || res.length() != 1) {
			throw new MistingDevCmdException("Weekday set command return error weekday:[" + res + "]");
		}
		
		backWeekDay = Integer.valueOf(res);
	}

	public int getWeekDay() {
		return setWeekDay;
	}

	/**
	 * The sequence number is the weekday given to the constructor.
	 */
	@Override
	public int getSeqNo() {
		return getWeekDay();
	}
	
	@Override
	public String toString() {
		return super.toString() + ",weekday:" + setWeekDay + "-" + backWeekDay;
	}
	
}
