/*
 * Builds the query command for a misting device and writes the device's answers into the shared
 * data-format object. A query-all request carries the current date and time only until the device
 * has answered one successfully; a static map keyed by device id holds that count for every
 * instance. A query-all reply is a run of concatenated responses that unpackResponse walks one by
 * one, passing each part's data to setSingleCommandResult by its one-character sub id. Any other
 * sub id uses the superclass's unpacking, and setCommandResult checks that the result echoes the
 * sub id. subId must be set before building or unpacking.
 */
package com.welretro.mistingapp.cmd.imp;

import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class MistingDevQueryCmd extends AbstractMistingDevCmd {

	/**
	 * Number of successful query-all parts parsed per device id; being static, it persists across
	 * command instances and decides whether the date/time is still sent.
	 */
	protected static Map<String, Integer> timeSetSuccForDev = new HashMap<String, Integer>();
	
	protected String subId = "";
	protected String queryAllRetSubId = "";
	/**
	 * Sub ids of the parts in the last query-all reply, in arrival order; emptied at the start of
	 * each query-all unpack.
	 */
	protected Vector<String> queryAllSubIds = new Vector<String>();
	
	public MistingDevQueryCmd(MistingDevCmdDataFormat mistingDevCmdDataFormat) {
		super(mistingDevCmdDataFormat);
	}
	
	@Override
	public String getCommandString() {
		
		String devId = mistingDevCmdDataFormat.getDevice().getDeviceId();
		Integer succTime = timeSetSuccForDev.get(devId);
		if (succTime == null) succTime = 0;
		
		System.out.println("preparing query cmd:" + devId + ", "
				+ timeSetSuccForDev);
		
		// The date/time is sent with a query of all items, only until the device has answered a
		// query successfully
		if ((devId == null) || (succTime > 0) || !SubCmdId_QueryAll.equals(subId)) {
			return subId;
		}
		
		// The result is the date/time command id, then 14 digits of local time in yyyyMMddHHmmss
		// order, then one weekday digit.
		StringBuffer dateBuf = new StringBuffer();
		dateBuf.append(CmdId_DateTime);
		
		Calendar calendar = new GregorianCalendar();
		
		// Calendar gives Sunday = 1 ... Saturday = 7; the device expects Monday = 0 ... Sunday = 6
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		// For example, Wednesday is 4, giving (4 + 5) % 7 = 2, and Sunday is 1, giving 6.
		weekDay = (weekDay + 5) % 7;
		
		SimpleDateFormat dateForm = new SimpleDateFormat(
				"yyyyMMddHHmmss", Locale.ENGLISH); 
		
		dateBuf.append(dateForm.format(calendar.getTime()));
		dateBuf.append(weekDay);
		
		System.out.println("dateBuf:" + dateBuf);
		return dateBuf.toString();
	}

	/**
	 * Dispatches one sub-result to the matching setter; the single-character fields read only the
	 * first character, so an empty subRes for them throws StringIndexOutOfBoundsException, and an
	 * unknown id throws MistingDevCmdException.
	 */
	protected void setSingleCommandResult(String subRes, String subId) {
		
		if (CmdId_DateTime.equals(subId)) { // get date 
			mistingDevCmdDataFormat.setDateTimeInDev(subRes);
		} else if (CmdId_QueryOrRunTime.equals(subId)) { // get running time
			mistingDevCmdDataFormat.setRunningTime(subRes);
		} else if (CmdId_PowerStatus.equals(subId)) { // get status
			mistingDevCmdDataFormat.setPowerStatus(subRes.charAt(0));
		} else if (CmdId_CustomizationMode.equals(subId)) { // get customized mode
			mistingDevCmdDataFormat.setCustomizationMode(subRes.charAt(0));
		} else if (CmdId_Weekdays.equals(subId)) { // get week day 
			mistingDevCmdDataFormat.setAllWeekDay(subRes);
		} else if (CmdId_TimeCustomizable.equals(subId)) { // get time customization 
			mistingDevCmdDataFormat.setTimeCustomizable(subRes.charAt(0));
		} else if (CmdId_FreqCustomizable.equals(subId)) { // get freq customization 
			mistingDevCmdDataFormat.setFreqCustomizable(subRes.charAt(0));
		} else if (CmdId_TimeCustomize.equals(subId)) { // get misting time sequence
			mistingDevCmdDataFormat.setCustomizedTime(subRes);
		} else if (CmdId_FreqCustomize.equals(subId)) { // get spray freq
			mistingDevCmdDataFormat.setCustomizedFreq(subRes);
		} else {
			throw new MistingDevCmdException("Unsupported sub command:[" + this.subId); 
		}
	}
	
	@Override
	public void setCommandResult(String subRes) {

		// A query-all reply is fully applied inside unpackResponse, so nothing is left to store
		// here.
		if (SubCmdId_QueryAll.equals(subId)) {
			return;
		} 

		// At least the one-character sub id plus one character of data is required.
		if (subRes.length() < 2) {
			throw new MistingDevCmdException("No well formatted result data:[" + subRes + "]");
		}

		// The first character must echo the sub id that was sent; only the remaining characters
		// reach the setter.
		if (!subId.equals(subRes.substring(0, 1))) {
			throw new MistingDevCmdException("Sub command id error:[" + this.subId + "," + subRes.substring(0, 1) + "]"); 
		}
		
		setSingleCommandResult(subRes.substring(1), subId);
	}

	@Override
	public void unpackResponse(String subRes) {
		
		if (!SubCmdId_QueryAll.equals(subId)) {
			super.unpackResponse(subRes);
			return;
		}
		
		queryAllSubIds.clear();
		
		if (subRes == null) {
			throw new MistingDevCmdException("Can not unpack response, null response:[" + subRes + "]");
		}
		if (subRes.length() < 6) {
			throw new MistingDevCmdException("Can not unpack response, length error:[" + subRes + "]");
		}
		
		int resNo = 0;
		// Each part is a 2-character header, 1 phase character, 1 command id, 1 return code, 1 sub
		// id, data, then the part-end marker; the next part starts just after the marker, and the
		// loop stops when fewer than two characters remain.
		for (int sidx = 0, eidx = 0; sidx < subRes.length() - 1; sidx = eidx + 1) {
			System.out.println("res cnt:" + resNo + "," + sidx);
			if (!Cmd_Header.equals(subRes.substring(sidx, sidx + 2))) {
				throw new MistingDevCmdException("Response[" + (++resNo) + "] header error:[" + subRes + "]");
			}
			sidx = sidx + 2;
			
			if (!Phase_Response.equals(subRes.substring(sidx, sidx + 1))) {
				throw new MistingDevCmdException("Response[" + (++resNo) + "] phase error:[" + subRes + "]");
			}
			sidx = sidx + 1;
			
			if (!this.cmdId.equals(subRes.substring(sidx, sidx + 1))) {
				throw new MistingDevCmdException("Response[" + (++resNo) + "] id is not same:[" + this.cmdId + "," + subRes + "]");
			}
			
			sidx = sidx + 1;
			eidx = sidx;
			
			// returnCode is the inherited field; a non-success code ends the loop, keeping
			// whatever earlier parts already set.
			returnCode = subRes.substring(sidx, sidx + 1);
			sidx = sidx + 1;
	
			if (!ReturnCode_Success.equals(returnCode)) {
				break;
			}

			String devId = mistingDevCmdDataFormat.getDevice().getDeviceId();
			
			Integer succTime = timeSetSuccForDev.get(devId);
			if (succTime == null) succTime = 0;
			
			System.out.println("dev[" + devId + "]q times:" + (succTime + 1));
			// The count rises for each successful part, so after one successful query-all the next
			// getCommandString returns the plain sub id.
			timeSetSuccForDev.put(mistingDevCmdDataFormat.getDevice().getDeviceId(), succTime + 1);
			
			// indexOf returns -1 when the marker is missing, which is below sidx and so throws
			// below.
			eidx = subRes.indexOf(Cmd_PartEnd, sidx);

			System.out.println("tail idx " + eidx);
			
			if ( eidx < sidx) {
				throw new MistingDevCmdException("Response[" + (++resNo) + "] tail error:[" + subRes + "]");
			}

			if (subRes.length() <= sidx + 2) {
				throw new MistingDevCmdException("Response[" + (++resNo) + "] sub length error:[" + this.cmdId + "," + subRes + "]");
			}

			// subId length is considered always 1 
			subId = subRes.substring(sidx, sidx + 1);
			queryAllSubIds.add(subId);
			
			// The data is the text between the sub id and the end marker.
			setSingleCommandResult(subRes.substring(sidx + 1, eidx), subId);
			++resNo;
		}
		
		
	}

	
	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	@Override
	public String toString() {
		StringBuffer info = new StringBuffer();
		info.append(super.toString());
		info.append(",subIds:");
		info.append(queryAllSubIds);
		return info.toString();
	}

}
