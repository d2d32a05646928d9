/*
 * Builds command objects by id and produces canned device replies for tests. getCommand picks the
 * command class for the given id and passes it the data format. It then sets the context wrapper
 * and the id on the result, so every command it returns has both set. Only the week-day, time-set
 * and freq-set commands use index. One factory is created on the first getFactory call and
 * returned on every later call.
 */
package com.welretro.mistingapp.cmd.imp;

import android.content.ContextWrapper;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.IMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingCmdConstants;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;
import com.welretro.mistingapp.cmd.MistingDevConnectCmd;

public class MistingDevCmdFactory implements MistingCmdConstants {
    private static MistingDevCmdFactory factory=null;

    private MistingDevCmdFactory() {

    }
    public static MistingDevCmdFactory getFactory() {
        if(factory==null) {
            factory=new MistingDevCmdFactory();
        }
        return factory;
    }
    public IMistingDevCmd getCommand(String cmdId, MistingDevCmdDataFormat mistingDevCmdDataFormat
            , int index, ContextWrapper wrapper) {
        ///"0"//Query Command, "1"//Power
        //"2"//Customization Mode, "3"//Week Day Set Command, "4"// Time Customizable Command, "5"//Frequency Customizable Command,
        //"6" //Time Set Command, "7"//Freq Set Command, "+" //Sync Cloud data Command, "c"//Connect Command

        AbstractMistingDevCmd cmdInstance;
        // A null or unknown cmdId matches none of the branches, because equals(null) is false, and
        // ends in the exception below.
        if(CmdId_QueryOrRunTime.equals(cmdId)) {
            cmdInstance=new MistingDevQueryCmd(mistingDevCmdDataFormat);
        } else if(CmdId_PowerStatus.equals(cmdId)) {
            cmdInstance=new MistingDevPowerCmd(mistingDevCmdDataFormat);
        } else if(CmdId_CustomizationMode.equals(cmdId)) {
            cmdInstance=new MistingDevCustomizationModeCmd(mistingDevCmdDataFormat);
        } else if(CmdId_Weekdays.equals(cmdId)) {
            cmdInstance=new MistingDevWeekdaySetCmd(mistingDevCmdDataFormat,index);
        } else if(CmdId_TimeCustomizable.equals(cmdId)) {
            cmdInstance=new MistingDevTimeCustomizableCmd(mistingDevCmdDataFormat);
        } else if(CmdId_FreqCustomizable.equals(cmdId)) {
            cmdInstance=new MistingDevFreqCustomizableCmd(mistingDevCmdDataFormat);
        } else if(CmdId_TimeCustomize.equals(cmdId)) {
            cmdInstance=new MistingDevTimeSetCmd(mistingDevCmdDataFormat,index);
        } else if(CmdId_FreqCustomize.equals(cmdId)) {
            cmdInstance=new MistingDevFreqSetCmd(mistingDevCmdDataFormat,index);
        } else if(CmdId_DateTime.equals(cmdId)) {
            cmdInstance=new MistingDevSyncCCmd(mistingDevCmdDataFormat);
        } else if(CmdId_Connect.equals(cmdId)) {
            cmdInstance=new MistingDevConnectCmd(mistingDevCmdDataFormat);
        } else {
            throw new MistingDevCmdException("Unsupported sub command:["+cmdId);
        }

        cmdInstance.setContextWrapper(wrapper);
        // Overwrites any id set by a constructor, so the stored id is always the one requested
        // here.
        cmdInstance.setCmdId(cmdId);

        return cmdInstance;
    }

    /**
     * Builds canned replies for tests: "EE1" then cmdId and returnCode. Types other than 0, 3, 6 and 7
     * get just that prefix and '.'.
     */
    public static String getTestResponse(int type,String cmdId, String returnCode) {
        String resStr="EE1"+cmdId+returnCode+".";

        if(type==0) { //query
            // returnCode must not be null here, since equals is called on it. When it is "0", the
            // reply has eight comma-ended segments and then a lone '.'. After the prefix, each
            // segment starts with one of the ids listed in getCommand's comment, followed by text
            // shaped like the matching setter's input, e.g. 6 and then the time string
            // 04053672335.
            if(returnCode.equals("0")) {
                resStr="EE1"+cmdId+returnCode+"02445-1,"
                        +"EE1"+cmdId+returnCode+"10,"
                        +"EE1"+cmdId+returnCode+"22,"
                        +"EE1"+cmdId+returnCode+"30101100,"
                        +"EE1"+cmdId+returnCode+"40,"
                        +"EE1"+cmdId+returnCode+"51,"
                        +"EE1"+cmdId+returnCode+"604053672335,"
                        +"EE1"+cmdId+returnCode+"70300003586400,"
                        +".";
            } else {
                // Any other code gives a single segment that ends in ',' with no closing '.'.
                resStr="EE1"+cmdId+returnCode+"10,";
            }
        }  else if(type==3) {//weekset
            // Types 3, 6 and 7 ignore cmdId and take the id from Cmd_Ids[type]. Types 6 and 7 end
            // with the two characters "06" or "07".
            resStr="EE1"+Cmd_Ids[type]+returnCode+type+".";
        } else if(type==6) {//time cmd
            resStr="EE1"+Cmd_Ids[type]+returnCode+"0"+type+".";
        } else if(type==7) { //freq cmd
            resStr="EE1"+Cmd_Ids[type]+returnCode+"0"+type+".";
        }

        return resStr;
    }
}
