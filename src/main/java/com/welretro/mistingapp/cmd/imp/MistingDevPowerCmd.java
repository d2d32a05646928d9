/*
 * Power command whose text is Switch_On or Switch_Off as a one-character string, read from the
 * device's power state. Replies are ignored.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevPowerCmd extends AbstractMistingDevCmd {
    public MistingDevPowerCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat) {
        super(mistingDevCmdDataFormat);
    }

    @Override
    public String getCommandString() {
        return String.valueOf(mistingDevCmdDataFormat.getPowerStatus());
    }

    @Override
    public void setCommandResult(String result) {

    }
}
