package com.welretro.mistingapp.cmd;

import android.content.ContextWrapper;

import com.welretro.mistingapp.MistingDevInfo;

import java.io.Serializable;

/**
 * A command exchanged with a misting device, each message framed by getEndString(). Call
 * setContextWrapper before getCmdName, and register the listener before execution. Set the result
 * message before execStarting or execFinished, and read segment return codes only after
 * execFinished. A command may span several segments. Callers must pack and unpack every trunkSeq
 * from 0 to getCmdSegSize() - 1, one response per request. A size of 1 means the plain and segment
 * methods are the same. The unpack methods report malformed input by throwing rather than
 * returning a status. Request strings begin with the request phase and responses with the response
 * phase, so one object serves both sides of an exchange.
 */
public interface IMistingDevCmd extends Serializable{

	/**
	 * Return real command string which will be packed in packRequest() or packResponse().
	 * @return
	 */
	public String getCommandString();
	
	/**
	 * Command ID .
	 * @return
	 */
	public String getCmdId();
	
	/**
	 * Command ID
	 * 
	 * @param cmdId
	 */
	public void setCmdId(String cmdId);
	
	/**
	 * Return command name
	 * 
	 * @return
	 */
	public String getCmdName();
	
	
	/**
	 * Command return code.
	 * @return
	 */
	public String getReturnCode();
	
	/**
	 * Command return code
	 * 
	 * @param returnCode
	 */
	public void setReturnCode(String returnCode);
	
	
	/**
	 * Request data string will be sent to server
	 * 
	 * @return Data String of this command in Request model 
	 */
	public String packRequest();
	
	/**
	 * Unpack request data string when this command object will be created
	 * 
	 * @param inData Request data received from server 
	 */
	public void unpackRequest(String inData);
	
	/**
	 * Response. It means server side program will return this data string
	 * to client
	 * 
	 * @return Data String of this command in Response model
	 */
	public String packResponse();
	
	/**
	 * Unpack response data string
	 * 
	 * @param inData Response data received
	 */
	public void unpackResponse(String inData);
	
	
	/**
	 * Set user context wrapper
	 * @param wrapper Context wrapper
	 */
	public void setContextWrapper(ContextWrapper wrapper);
	
	/**
	 * Register call back listener
	 */
	public void setCmdExecListener(ICmdExecListener l);
	
	/**
	 * Set command result data.
	 * @param msg 
	 */
	public void setCommandResult(String msg);
	
	/**
	 * Return the misting device information
	 * @return
	 */
	public MistingDevInfo getDevInfo();
	
	/**
	 * Get result message.
	 * @return
	 */
	public String getResultMsg();
	
	/**
	 * Set result message.
	 * Before run execFinish or execStarting use this.
	 * @param msg
	 */
	public void setResultMsg(String msg);
	
	
	/**
	 * Receive execution finished event
	 * @param batchIdx Index of the command in its running batch, -1 when it runs alone.
	 */
	public void execFinished(int batchIdx);
	
	/**
	 * Receive execution starting event
	 * @param batchIdx Index of the command in its running batch, -1 when it runs alone.
	 */
	public void execStarting(int batchIdx);
	
	/**
	 * Pack request message. According the cmdCount, a command will be packed 
	 * to several piece of phase requests. trunkSeq start form 0.
	 * 
	 * @param trunkSeq
	 * @return
	 */
	public String packSegRequest(int trunkSeq);

	/**
	 * Unpack each response message parsed from received data string.
	 * trunkSeq start from 0.
	 * 
	 * @param trunkSeq
	 * @param inData
	 */
	public void unpackSegResponse(int trunkSeq, String inData);
	
	/**
	 * Set result message to a segment of a command.
	 * Note: call this method before call execFinish.
	 * 
	 * @param trunkSeq
	 * @param msg
	 */
	public void setSegResultMsg(int trunkSeq, String msg);
	
	/**
	 * Get returnCode of a segment of a command.
	 * Note: call this method after execFinish.
	 * 
	 * @param trunkSeq
	 * @return
	 */
	public String getSegReturnCode(int trunkSeq);
	
	/**
	 * Get cmd id of a segment of a command.
	 * trunkSeq start form 0
	 * 
	 * @param trunkSeq
	 * @return
	 */
	public String getSegCmdId(int trunkSeq);
	
	/**
	 * Get command name of a segment of a command.
	 * trunkSeq start form 0
	 * 
	 * @param trunkSeq
	 * @return
	 */
	public String getSegCmdName(int trunkSeq);
	
	/**
	 * Get the size of multi-trunk command.
	 * Note:packSegRequest and unpackSegResponse, 
	 * setSegResultMsg, getSegReturnCode, getSegCmdId, 
	 * these methods need to care about this size. 
	 * Otherwise, there is no extra work should do.
	 * 
	 * @return
	 */
	public int getCmdSegSize();
	
	/**
	 * Get the ended string at the end of the command.
	 * 
	 * @return
	 */
	public String getEndString();
	
	/**
	 * Get sequence number
	 * 
	 * @return
	 */
	public int getSeqNo();
}
