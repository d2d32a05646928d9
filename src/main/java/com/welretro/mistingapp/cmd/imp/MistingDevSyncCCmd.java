/*
 * Sends an empty payload, lets the superclass parse the response and then always reports success;
 * the result data is ignored and the command name is the bare command id.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevSyncCCmd extends AbstractMistingDevCmd {

	public MistingDevSyncCCmd(
			MistingDevCmdDataFormat mistingDevCmdDataFormat) {
		super(mistingDevCmdDataFormat);
	}

	/**
	 * Nothing in the result is kept.
	 */
	@Override
	public void setCommandResult(String res) {
	}
	
	@Override
	public void unpackResponse(String response) {
		super.unpackResponse(response);
		// Treat the response as successful regardless of the returned code
		returnCode = ReturnCode_Success;
	}
	
	@Override
	public String getCommandString() {
		return "";
	}
	
	@Override
	public String getCmdName() {
		return cmdId;
	}
}
