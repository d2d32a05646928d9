/*
 * Sends one entry of the customized misting time sequence, chosen by timeIdx, and records the
 * index the device echoes back in backTimeIdx. The time index also serves as the command's
 * sequence number, and toString shows sent and echoed index side by side.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevTimeSetCmd extends AbstractMistingDevCmd {

	protected int timeIdx;
	protected int backTimeIdx;
	
	public MistingDevTimeSetCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat, int timeIdx) {
		super(mistingDevCmdDataFormat);
		this.timeIdx = timeIdx;
	}
	
	@Override
	public String getCommandString() {
		return mistingDevCmdDataFormat.getCustomizedTime(timeIdx);
	}

	@Override
	public void setCommandResult(String res) {

		// The echo must be exactly two characters, e.g. "07" parses to 7; non-digit text throws
		// NumberFormatException from Integer.valueOf.
		if (res == null || res.length() != 2) {
			throw new MistingDevCmdException("Time set command return error sequence:[" + res + "]");
		}
		
		backTimeIdx = Integer.valueOf(res);
	}

	public void setTimeIdx(int timeIdx) {
		this.timeIdx = timeIdx;
	}

	public int getTimeIdx() {
		return timeIdx;
	}

	/**
	 * The sequence number is the time index, so it follows any later setTimeIdx call.
	 */
	@Override
	public int getSeqNo() {
		return getTimeIdx();
	}
	
	@Override
	public String toString() {
		return super.toString() + ",timeIdx:" + timeIdx + "-" + backTimeIdx;
	}
	
}
