package com.welretro.mistingapp.cmd;

/**
 * Wire-format constants. Phase, id, sub-id and return code are one character each.
 */
public interface MistingCmdConstants {
	// Command header
	public static final String Cmd_Header 			= "EE";
	/**
	 * Marks the end of every message. Responses are cut at the first end mark, so payloads must
	 * not contain ".".
	 */
	public static final String Cmd_End 				= ".";
	public static final String Cmd_PartEnd 			= ",";
	
	// Command phase
	public static final int Len_Phase               = 1;
	public static final String Phase_Request		= "0";
	public static final String Phase_Response		= "1";
	
	// Command id
	public static final int Len_Id                  = 1;
	
	// Query or set running time
	public static final String CmdId_QueryOrRunTime = "0";
	// Get or set select power status
	public static final String CmdId_PowerStatus    = "1";
	// Set and get customization mode
	public static final String CmdId_CustomizationMode    = "2";

	// To turn on or off the days of the week for spraying.
	public static final String CmdId_Weekdays    = "3";
	// To turn on or off the time block for a day of week.
	public static final String CmdId_TimeCustomizable   = "4";

	// To turn on or off the cycles for spraying.
	public static final String CmdId_FreqCustomizable   = "5";
	// To set upper and lower limits of specified time block
	// for spraying and pause.
	public static final String CmdId_TimeCustomize   = "6";
	// To set cycles for spraying. 
	public static final String CmdId_FreqCustomize   = "7";
	// To set batch/factor cmd
	public static final String CmdId_Batch = "8";
	// To set datetime to device
	public static final String CmdId_DateTime       = "+";
	// To do a BT connect and authenticate device
	public static final String CmdId_Connect        = "c";

	/**
	 * Only ids "0" to "7" are listed, in order, so the index equals the numeric id. Batch,
	 * DateTime and Connect are not in this list.
	 */
	public static final String[] Cmd_Ids = new String[] {
		CmdId_QueryOrRunTime,
		CmdId_PowerStatus,
		CmdId_CustomizationMode,
		CmdId_Weekdays,
		CmdId_TimeCustomizable,
		CmdId_FreqCustomizable,
		CmdId_TimeCustomize,
		CmdId_FreqCustomize
	};
	
	// Command subid for query running time
	public static final int Len_SubId               = 1;
	public static final String SubCmdId_QueryAll    = "";
	
	// Command return code
	public static final int Len_ReturnCode          = 1;
	public static final String ReturnCode_Success   = "0";
	public static final String ReturnCode_Failure   = "1";
	
	// Command data format for cmd id 1
	public static final char Switch_Off             = '1';
	/**
	 * On is '0' and Off is '1'. Keep this mapping as it is when building switch data.
	 */
	public static final char Switch_On              = '0';
	
	// Command data format for cmd id 2
	public static final char CustomizationMode_AlwaysSpay = '0';
	public static final char CustomizationMode_NimbleSet = '1';
	public static final char CustomizationMode_AdvSet = '2';

	// Time range limits
	public static final int Min_FromTimeInMin     = 0;
	/**
	 * Times are minutes of the day: 1439 = 23 × 60 + 59 (23:59). A start time can be at most 1438
	 * (23:58) and an end time at least 1 (00:01), so a block always spans at least one minute.
	 */
	public static final int Min_ToTimeInMin       = 1;
	public static final int Min_FromHour          = 0;
	public static final int Min_FromMin           = 0;
	public static final int Min_ToHour            = 0;
	public static final int Min_ToMin             = 1;
	
	public static final int Max_FromTimeInMin     = 1438;
	public static final int Max_ToTimeInMin       = 1439;
	public static final int Max_FromHour          = 23;
	public static final int Max_FromMin           = 58;
	public static final int Max_ToHour            = 23;
	public static final int Max_ToMin             = 59;
	
	public static final int Min_SettingTime       = 0;
	/**
	 * 99 is the largest two-digit value.
	 */
	public static final int Max_SettingHour       = 99;
	public static final int Max_SettingMin        = 99;
	
	public static final int Min_RunningTimeData   = 0;
	public static final int Max_RunningTimeData   = 99;

	/**
	 * 84600 s is 23 h 30 min.
	 */
	public static final int Max_ToWorkSec = 84600;
	public static final int Max_ToPauseSec = 84600;
	public static final int Min_ToWorkSec = 3; // 3 second
	public static final int Min_ToPauseSec = 5; // 5 second
}
