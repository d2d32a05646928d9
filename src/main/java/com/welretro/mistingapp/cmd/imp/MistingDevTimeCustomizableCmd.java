/*
 * Sends the data format's time-customizable value converted to a string as the payload; the reply
 * data is not stored.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevTimeCustomizableCmd extends AbstractMistingDevCmd {

	public MistingDevTimeCustomizableCmd(
			MistingDevCmdDataFormat mistingDevCmdDataFormat) {
		super(mistingDevCmdDataFormat);
	}

	@Override
	public String getCommandString() {
		return String.valueOf(mistingDevCmdDataFormat.getTimeCustomizable());
	}

	/**
	 * The reply data is ignored.
	 */
	@Override
	public void setCommandResult(String res) {
		
	}

	
}
