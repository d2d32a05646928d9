/*
 * Shared constants: selectable work and pause durations in seconds, string keys for passing
 * settings and results, and integer message codes.
 */
package com.welretro.mistingapp;

public interface MistingAppConstants {
	/**
	 * Each array holds 11 ascending values; work time spans 3 s to 15 min and pause time 5 s to 5
	 * min.
	 */
	public static int[] WorkTimeInSec = {3, 5, 8, 10, 12, 15, 30, 60, 180, 300 , 900};
	public static int[] PauseTimeInsec = {5, 8, 10, 12, 15, 20, 25, 30, 60, 180, 300};

	public static String Key_PauseFreq = "Pause_Freq";
	public static String Key_WorkTime = "Work_Time";
	public static String Key_ConfirmResult = "Confirm_Result";
	public static String Key_SelectedIndex = "SelectedIndex";
	public static String Key_SelectBluetoothDev = "Select_BluetoothDev";
	
	public static int Message_Cancel = 31;
    public static int Message_RefreshGatService = 32;
    public static int Message_ScanBLETimer = 33;
}
