package com.welretro.mistingapp.cmd;

/**
 * Listener to notify execution status of a misting device command.
 * 
 *
 */
public interface ICmdExecListener {
	/**
	 * Notify command is finished and pass back its index in the running batch
	 * when communication finished.
	 * 
	 * @param cmd
	 * @param batchIdx
	 */
	void onCmdFinished(IMistingDevCmd cmd,  int batchIdx);
	/**
	 * Notify command is run and pass back its index in the running batch
	 * when initiate connection.
	 * 
	 * @param cmd
	 * @param batchIdx
	 */
	void onCmdStarting(IMistingDevCmd cmd,  int batchIdx);
}
