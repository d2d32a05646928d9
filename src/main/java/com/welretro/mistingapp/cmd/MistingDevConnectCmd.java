/*
 * Connect command that sends an empty command string and ignores replies. Its display name comes
 * from an Android string resource, so the context wrapper must be set before getCmdName is called.
 */
package com.welretro.mistingapp.cmd;

import com.welretro.mistingapp2.R;

public class MistingDevConnectCmd extends AbstractMistingDevCmd {
    public MistingDevConnectCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat) {
        super(mistingDevCmdDataFormat);
        cmdId= CmdId_Connect;
    }
    @Override
    public String getCmdName() {
        return wrapper.getResources().getString(R.string.connect);
    }

    @Override
    public String getCommandString() {
        return "";
    }

    @Override
    public void setCommandResult(String result) {

    }
}
