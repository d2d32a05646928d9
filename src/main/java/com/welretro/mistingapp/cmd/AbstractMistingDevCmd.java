/*
 * Base for single-segment device commands. It frames a request as header, phase, command id, a
 * fixed "0", the subclass's getCommandString() and the end marker. It parses the matching response
 * by checking header, phase and id, storing the return code and passing any payload to
 * setCommandResult. The segment methods ignore trunkSeq and delegate to the plain ones. getCmdName
 * needs setContextWrapper to have been called first.
 */
package com.welretro.mistingapp.cmd;

import android.content.ContextWrapper;

import com.welretro.mistingapp.MistingDevInfo;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdException;
import com.welretro.mistingapp2.R;

public abstract class AbstractMistingDevCmd implements IMistingDevCmd, MistingCmdConstants{
	/**
	 * Written into every packed request; unpackResponse never changes it.
	 */
	protected String phase = Phase_Request;
	protected String cmdId;
	protected String resultMsg;
	protected String returnCode;
	protected MistingDevCmdDataFormat mistingDevCmdDataFormat;
	protected ICmdExecListener cmdListener;
	/**
	 * Static, so it is loaded once by the first getCmdName call and then shared by every instance.
	 */
	public static String[] CmdNames;
	protected ContextWrapper wrapper;
	public AbstractMistingDevCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat){
		this.mistingDevCmdDataFormat = mistingDevCmdDataFormat;
	}
	

	@Override
	public void setContextWrapper(ContextWrapper wrapper){
		this.wrapper = wrapper;
	}
	
	public String getPhase() {
		return phase;
	}

	public void setPhase(String phase) {
		this.phase = phase;
	}

	@Override
	public String getCmdId() {
		return cmdId;
	}

	@Override
	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}
	
    @Override
    public String getCmdName(){
    	if(CmdNames == null){
        	CmdNames = wrapper.getResources().getStringArray(R.array.cmdNames);
    	}
    	// cmdId is parsed as a decimal index, so ids such as "+" or "c" make Integer.valueOf throw
    	// NumberFormatException.
    	return CmdNames[Integer.valueOf(this.cmdId).intValue()];
    }

	@Override
	public String getReturnCode() {
		return returnCode;
	}

	@Override
	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * Pack command header
	 * @param sb
	 */
	public void packCmdHeader(StringBuffer sb){
		sb.append(Cmd_Header);
	}
	
	/**
	 * Pack command tail
	 * @param sb
	 */
	public void packCmdEnd(StringBuffer sb){
		sb.append(Cmd_End);
	}
	
	@Override
	public String packRequest(){
		StringBuffer sb = new StringBuffer();
		packCmdHeader(sb);
		sb.append(phase);
		sb.append(cmdId);
		// With phase "0", cmdId "1" and command string "1", this builds "EE"+"0"+"1"+"0"+"1"+"." =
		// EE0101.
		sb.append("0");
		sb.append(this.getCommandString());
		
		packCmdEnd(sb);
		return sb.toString();
	}
	
	@Override
	public void unpackResponse(String inData){
		if(inData == null){
			throw new MistingDevCmdException("Can not unpack response, null response:[" + inData + "]");
		}
		// Six characters is the shortest frame: header, phase, id, return code and end marker, as
		// in EE130. for id 3 with return code 0.
		if(inData.length() < 6){
			throw new MistingDevCmdException("Can not unpack response, length error:[" + inData + "]");
		}
		if(!Cmd_Header.equals(inData.substring(0, 2))){
			throw new MistingDevCmdException("Response header error:[" + inData + "]");
		}else if(!Phase_Response.equals(inData.substring(2, 3))){
			throw new MistingDevCmdException("Response phase error:[" + inData + "] at 2");
		}else if(!inData.substring(3, 4).equals(cmdId)){
			throw new MistingDevCmdException("Response id is not same:[" + cmdId + "," + inData + "] at 3");
		}else{
			// Stored before the tail check, so the return code is already overwritten when a tail
			// error is thrown.
			returnCode = inData.substring(4, 5);
		}
		
		// indexOf gives -1 when no end marker follows, which the p < 5 test catches.
		int p = inData.indexOf(Cmd_End, 5);
		if(p < 5){
			throw new MistingDevCmdException("Response tail error:[" + inData + "] at 5");
		}
		
		// EE1302,5. passes "2,5" to the subclass and EE130. passes nothing. EE130.x passes an
		// empty string, because the marker sits at 5.
		if(inData.length() > 6){
			setCommandResult(inData.substring(5, p));
		}
	}
	
	@Override
	public String packResponse(){
		throw new UnsupportedOperationException("Mobile can not be server.");
	}

	
	@Override
	public void unpackRequest(String inData){
		throw new UnsupportedOperationException("Mobile can not be server.");
	}

	
	public MistingDevCmdDataFormat getMistingDevCmdDataFormat() {
		return mistingDevCmdDataFormat;
	}
	
	public void setMistingDevCmdDataFormat(MistingDevCmdDataFormat mistingDevCmdDataFormat) {
		this.mistingDevCmdDataFormat = mistingDevCmdDataFormat;
	}

	@Override
	public void setCmdExecListener(ICmdExecListener execListener) {
		this.cmdListener = execListener;
	}
	
	public void execFinished(int batchIdx){
		if(cmdListener != null){
			cmdListener.onCmdFinished(this, batchIdx);
		}
	}
	
	@Override
	public void execStarting(int batchIdx){
		if(cmdListener != null){
			cmdListener.onCmdStarting(this, batchIdx);
		}
	}

	@Override
	public String getResultMsg() {
		return resultMsg;
	}

	/**
	 * Set result message
	 * 
	 * @param resultMsg
	 */
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	
	@Override
	public MistingDevInfo getDevInfo(){
		return this.mistingDevCmdDataFormat.getDevice();
	}

	@Override
	public String packSegRequest(int trunkSeq) {
		return this.packRequest();
	}

	@Override
	public void unpackSegResponse(int trunkSeq, String inData) {
		this.unpackResponse(inData);
	}

	@Override
	public void setSegResultMsg(int trunkSeq, String resultMsg) {
		this.setResultMsg(resultMsg);
	}

	@Override
	public String getSegReturnCode(int trunkSeq) {
		return this.getReturnCode();
	}

	@Override
	public String getSegCmdId(int trunkSeq) {
		return this.getCmdId();
	}

	@Override
	public String getSegCmdName(int trunkSeq) {
		return this.getCmdName();
	}

	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("req:");
		// Calls the subclass's getCommandString through packRequest.
		sb.append(packRequest());
		sb.append(",");
		sb.append("ret:");
		sb.append(returnCode);
		sb.append(",msg:");
		sb.append(resultMsg);
		return sb.toString();
	}
	
	@Override
	public int getCmdSegSize(){
		return 1;
	}


	/**
	 * Return End of Command String
	 * @return
	 */
	@Override
	public String getEndString(){
		return Cmd_End;
	}
	
	/**
	 * Get sequence number
	 * 
	 * @return
	 */
	@Override
	public int getSeqNo(){
		return -1;
	}
}
