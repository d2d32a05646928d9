/*
 * Groups several sub-commands into one request and splits the device's combined reply back among
 * them. packRequest concatenates each sub-command's packed request in list order, and
 * unpackResponse expects the replies in that same order, each closed by Cmd_End. The batch return
 * code ends as success only when every sub-command reports success. The seg methods expose each
 * sub-command by index, so the commands can also be sent and answered one at a time.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.MistingAppGlobal;
import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.IMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

import java.util.ArrayList;

public class MistingDevBatchCmd extends AbstractMistingDevCmd {
    protected ArrayList<IMistingDevCmd> batchCmds=new ArrayList<IMistingDevCmd>();
    protected boolean isAdvanced=false;
    public org.slf4j.Logger logger;

    public MistingDevBatchCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat, boolean isAdvanced) {
        super(mistingDevCmdDataFormat);
        logger = MistingAppGlobal.getLoggerFactory().getLogger(MistingDevBatchCmd.class);
        this.isAdvanced = isAdvanced;
        cmdId=CmdId_Batch;
    }

    public void addIMistingDevCmd(IMistingDevCmd cmd){
        // Commands with id CmdId_QueryOrRunTime are refused; any other command, including a
        // duplicate, is appended.
        if(CmdId_QueryOrRunTime.equals(cmd.getCmdId()))
            throw new MistingDevCmdException("Query cmd can not be added to batch cmd.");
        batchCmds.add(cmd);
    }
    public void removeIMistingDevCmd(IMistingDevCmd cmd){
        // Removes the first element equal to cmd, if there is one. Later commands shift down,
        // which changes their indices.
        batchCmds.remove(cmd);
    }
    public IMistingDevCmd removeIMistingDevCmdAt(int index) {
        return batchCmds.remove(index);
    }

    /**
     * pack batch cmd request into a string as cmd sequence.
     * @return packed batch cmds.
     */
    @Override
    public String packRequest() {
        StringBuffer sb=new StringBuffer();

        for(int i=0;i<batchCmds.size();i++) {
            IMistingDevCmd cmd=batchCmds.get(i);
            logger.debug("packing i:"+i+",cmdId:"+cmd.getCmdId()+",req:"+cmd.packRequest());
            sb.append(cmd.packRequest());
        }

        return sb.toString();
    }

    /**
     * unpack the command result set and set to corresponding commands.
     * @param cmdResultSet responses of the sub commands, each one ending with "."
     */
    @Override
    public void unpackResponse(String cmdResultSet) {
        int sp=0;
        int ep=0;
        IMistingDevCmd cmd=null;
        for(int i=0;i<batchCmds.size();i++) {
            cmd=batchCmds.get(i);
            // The search starts at sp, so each sub-command gets the text up to and including the
            // next Cmd_End. With Cmd_End as '.', the reply "AB.CD." for two commands gives "AB."
            // (sp 0, ep 2) and then "CD." (sp 3, ep 5).
            ep=cmdResultSet.indexOf(Cmd_End,sp);
            //check failed request
            logger.debug("unpackding i:"+i+",id:"+cmd.getCmdId()+",s:"+sp+",e:"+ep);
            // A missing marker throws, but the commands before it have already been unpacked and
            // counted in returnCode.
            if(ep<0)
                throw new MistingDevCmdException("Expected cmd["+cmd.getCmdId()+"] got no response["+cmdResultSet);
            String res=cmdResultSet.substring(sp,ep+1);
            logger.debug("unpackding i:"+i+",res:"+res);
            cmd.unpackResponse(res);
            // The first sub-command sets returnCode. Each later one can only keep success or turn
            // it to failure, so a single failure fails the whole batch.
            if(this.returnCode==null)
                this.returnCode=(ReturnCode_Success.equals(cmd.getReturnCode())?ReturnCode_Success:ReturnCode_Failure);
            else {
                this.returnCode = (ReturnCode_Success.equals(cmd.getReturnCode()) &&
                        ReturnCode_Success.equals(this.returnCode)) ? ReturnCode_Success : ReturnCode_Failure;
            }
            // Moves past the marker so the next search starts at the next reply. Text after the
            // last needed marker is ignored.
            ep=ep+1;
            sp=ep;
        }
    }

    /**
     * @return number of sub commands for batch command
     */
    @Override
    public int getCmdSegSize() {
        return batchCmds.size();
    }

    @Override
    public String packSegRequest(int index) {
        // Indices follow add order; an out-of-range index throws IndexOutOfBoundsException from
        // the list.
        IMistingDevCmd cmd=batchCmds.get(index);
        return cmd.packRequest();
    }

    @Override
    public void unpackSegResponse(int i, String s) {
        IMistingDevCmd cmd=batchCmds.get(i);
        cmd.unpackResponse(s);
    }

    @Override
    public void setSegResultMsg(int i, String msg) {
        IMistingDevCmd cmd=batchCmds.get(i);
        cmd.setResultMsg(msg);
    }

    @Override
    public String getSegReturnCode(int i) {
        IMistingDevCmd cmd=batchCmds.get(i);
        return cmd.getReturnCode();
    }
    public IMistingDevCmd getCmd(int i) {
        return batchCmds.get(i);
    }
    @Override
    public String getSegCmdId(int i) {
        IMistingDevCmd cmd=batchCmds.get(i);
        return cmd.getCmdId();
    }
    @Override
    public String getSegCmdName(int i) {
        IMistingDevCmd cmd=batchCmds.get(i);
        return cmd.getCmdName();
    }

    public boolean isAdvanced() {
        return isAdvanced;
    }

    @Override
    public void setCommandResult(String s) {
        //unimplemented
    }

    @Override
    public String getResultMsg() {
        StringBuffer sb=new StringBuffer();

        // Each sub-command's message gets its own line, with a newline after the last one as well.
        for(int i=0;i<batchCmds.size();i++) {
            IMistingDevCmd cmd=batchCmds.get(i);
            sb.append(cmd.getResultMsg()+"\n");
        }

        return sb.toString();
    }

    @Override
    public String getCommandString() {
        return null;
    }
}
