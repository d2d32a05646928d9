/*
 * Batch command that always passes false as isAdvanced and carries a simplified-nimble flag. Its
 * logger field hides the parent's, so the inherited methods still log through the parent's logger.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.MistingAppGlobal;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevBatchSimplifiedCmd extends MistingDevBatchCmd {
    protected boolean isSimplifiedNimble=false;
    public org.slf4j.Logger logger;

    public MistingDevBatchSimplifiedCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat, boolean isSimplifiedNimble) {
        super(mistingDevCmdDataFormat,false);
        logger = MistingAppGlobal.getLoggerFactory().getLogger(MistingDevBatchSimplifiedCmd.class);
        this.isSimplifiedNimble = isSimplifiedNimble;
    }

    public boolean isSimplifiedNimble() {
        return isSimplifiedNimble;
    }
}
