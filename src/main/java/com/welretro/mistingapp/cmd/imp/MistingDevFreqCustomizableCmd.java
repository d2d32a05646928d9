/*
 * Freq-customizable command that sends '0' when customization is on and '1' when it is off.
 * Replies are ignored, and the factory sets the id.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevFreqCustomizableCmd extends AbstractMistingDevCmd {
    public MistingDevFreqCustomizableCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat) {
        super(mistingDevCmdDataFormat);
    }

    @Override
    public String getCommandString() {
        return String.valueOf(mistingDevCmdDataFormat.getFreqCustomizable());
    }

    @Override
    public void setCommandResult(String result) {

    }
}
