/*
 * Customization-mode command whose text is the single mode character from the data format. Replies
 * are ignored, and the factory sets the id.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevCustomizationModeCmd extends AbstractMistingDevCmd {
    public MistingDevCustomizationModeCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat) {
        super(mistingDevCmdDataFormat);
    }

    @Override
    public String getCommandString() {
        return String.valueOf(mistingDevCmdDataFormat.getCustomizationMode());
    }

    @Override
    public void setCommandResult(String result) {

    }
}
