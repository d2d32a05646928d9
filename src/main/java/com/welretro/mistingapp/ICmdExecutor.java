/*
 * Contract for a Runnable component that holds a set of Bluetooth devices and tracks the selected
 * one by index and by name. It executes IMistingDevCmd commands, either alone or as an indexed
 * step of a composed command. It reports connection state through a ConnectionListener and can be
 * stopped and cleaned up.
 */
package com.welretro.mistingapp;

import android.bluetooth.BluetoothDevice;

import com.welretro.mistingapp.cmd.IMistingDevCmd;

import java.util.Set;

public interface ICmdExecutor extends Runnable {

	public void setDevices(Set<BluetoothDevice> devices);
	
	public Set<BluetoothDevice> getDevices();
	
	public Set<BluetoothDevice> getBluetoothDevices();

    public int getSelectedDevIndex();

    public void setSelectedDevIndex(int selectedDevIndex);

    public BluetoothDevice getSelectedDevice();


    public String getSelectedBluetoothDevName();
	
	public void setSelectedBluetoothDevName(String selectedBluetoothDevName);
	
	public void setConnectionListener(ConnectionListener connectionListener);
	
	public ConnectionListener getConnectionListener();

    public IMistingDevCmd getExecutingCmd();
	
	public void execCmd(IMistingDevCmd cmd);
	
	public void execCmd(IMistingDevCmd cmd, int cmdIndexOfComposedCmd);
	
	/**
	 * MistingAppGlobal.onTerminate calls stopRun before cleanAll and then drops its reference.
	 */
	public void stopRun();
	
	public void cleanAll();
	
	public void noneSyncCleanSelected();
	
	public boolean isRunning();
	
	public boolean isConnected();
}
