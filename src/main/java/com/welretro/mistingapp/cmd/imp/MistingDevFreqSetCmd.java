/*
 * Command that sends one customized frequency entry, chosen by freqIdx, and checks the sequence
 * the device echoes back.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

public class MistingDevFreqSetCmd extends AbstractMistingDevCmd {
    protected int freqIdx;
    protected int backFreqIdx;

    public MistingDevFreqSetCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat, int freqIdx) {
        super(mistingDevCmdDataFormat);
        this.freqIdx=freqIdx;
    }


    @Override
    public String getCommandString() {
        // Returns the 13-character seq, flag, work and pause string, or a disabled placeholder
        // when the device has no entry at freqIdx.
        return mistingDevCmdDataFormat.getCustomizedFreq(freqIdx);
    }

    @Override
    public void setCommandResult(String result) {
        // The reply must be exactly two characters; non-digits then fail in Integer.valueOf with
        // NumberFormatException.
        if(result==null || result.length()!=2)
            throw new MistingDevCmdException("Freq set command return error sequence:["+result+"]");
        // backFreqIdx is only stored for toString and is not compared with freqIdx.
        backFreqIdx=Integer.valueOf(result);
    }

    public void setFreqIdx(int freqIdx) {
        this.freqIdx = freqIdx;
    }
    public int getFreqIdx() {
        return freqIdx;
    }
    @Override
    public int getSeqNo() {
        return getFreqIdx();
    }
    @Override
    public String toString() {
        return super.toString()+",freqIdx:"+freqIdx+"-"+backFreqIdx;
    }
}
