package com.welretro.mistingapp.cmd;

/**
 * Listener to notify execution status of a misting device command.
 * 
 *
 */
public interface ICmdExecListener {
	/**
	 * Notify command is finished and pass back result code
	 * when communication finished.
	 * 
	 * @param cmd
	 * @param retCode
	 */
	void onCmdFinished(IMistingDevCmd cmd,  int retCode);
	/**
	 * Notify command is run and pass back result code
	 * when initiate connection.
	 * 
	 * @param cmd
	 * @param retCode
	 */
	void onCmdStarting(IMistingDevCmd cmd,  int retCode);
}
