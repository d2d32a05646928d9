/*
 * Holds a client-side snapshot of one misting device: power state, running time, customization
 * mode, per-weekday switches, and two tables of customized spray entries keyed by sequence number
 * (time windows and spray/pause frequencies). Each table has its own maximum size, and every index
 * used to store or read an entry is clamped into that range. Removing or disabling by index hits
 * the frequency table at the same index only when both maximum sizes are equal, and otherwise only
 * at index 0. clone and cloneFrom copy the whole state, giving each table entry its own copy. The
 * two nested classes clamp their values to limits from MistingCmdConstants when read.
 */
package com.welretro.mistingapp;

import com.welretro.mistingapp.cmd.MistingCmdConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MistingDevInfo implements Cloneable,Serializable,MistingCmdConstants{
	// 自定义喷雾时间的序号
	public final static int Max_AdvancedCustomizedData = 10; 
	public final static int Max_NimbleCustomizationTime = 4;   
    public final static int Max_NimbleCustomizationFreq = 1;
    public final static int Max_WeekDay = 7;	// 一周7天
    /**
     * Declared as int, so these hold the character code of 's', the same letter CustomizedFreq
     * uses for seconds.
     */
    public final static int Unit_CustomizedFreqWorkTime = 's';	//定制喷雾频率的喷雾时间单位
    public final static int Unit_CustomizedFreqPauseTime = 's';	//定制喷雾频率的暂停时间单位
    public final static char CustomizationMode_DAlwaysSpray = CustomizationMode_AlwaysSpay;	// '0' 一直喷雾,不定制
    public final static char CustomizationMode_DNimbleSet = CustomizationMode_NimbleSet; 	// '1' 简易定制
    public final static char CustomizationMode_DAdvSet = CustomizationMode_AdvSet;		// '2' 高级定制		
    
	/**
	 * The three running-time parts are stored separately and never normalized, so a setter may
	 * store 75 minutes unchanged.
	 */
	private int runningHours = 0;
	private int runningMinutes = 0;
	private int runningSeconds = 0;
	private boolean powerStatus = false;
	private char customizationMode = CustomizationMode_DAlwaysSpray;	//喷雾的定制模式
	/**
	 * Fixed length of 7; every access goes through checkWeekDayIndex, so no index can fall outside
	 * 0..6.
	 */
	private boolean weekDaysStatus[] = new boolean[Max_WeekDay];//日期星期的设置.
	private boolean timeCustomizable = false;  // 时间定制功能是否开启.
	private boolean freqCustomizable = false;  //频度定制功能是否开启.
	/**
	 * After setCustomizedTime, each key equals its entry's seqNum, because the seqNum is clamped
	 * and written back before the put.
	 */
	private Map<Integer,CustomizedTime> customizedTimes = new HashMap<Integer,CustomizedTime>();	
    private Map<Integer,CustomizedFreq> customizedFreqs = new HashMap<Integer,CustomizedFreq>();
    /**
     * These caps bound the table keys only through the check methods; they are not the current
     * entry counts, which come from the map sizes.
     */
    private int maxCustomizationTimeSize;
    private int maxCustomizationFreqSize;
    
    private String deviceId;
    private String dateTimeInDev;	//喷雾器设备内的系统时间
    
    
	/**
	 * Only the two caps are set here; mode starts as always-spray, power off, all weekdays off,
	 * and both tables empty.
	 */
	public  MistingDevInfo(int maxCustomizationTimeSize,int maxCustomizationFreqSize){
		this.maxCustomizationTimeSize = maxCustomizationTimeSize;
		this.maxCustomizationFreqSize = maxCustomizationFreqSize;
	}
	public int getRunningHours() {
		return runningHours;
	}
	public void setRunningHours(int runningHours) {
		this.runningHours = runningHours;
	}
	public int getRunningMinutes() {
		return runningMinutes;
	}
	public void setRunningMinutes(int runningMinutes) {
		this.runningMinutes = runningMinutes;
	}
	public int getRunningSeconds() {
		return runningSeconds;
	}
	public void setRunningSeconds(int runningSeconds) {
		this.runningSeconds = runningSeconds;
	}
	public void setPower(boolean power) {
		this.powerStatus = power;
	}
	public void setPowerOn(){
		this.powerStatus = true;
	}
	public void setPowerOff(){
		this.powerStatus = false;
	}
	public boolean isPowerOn(){
		return powerStatus;
	}
	public boolean isPowerOff(){
		return !powerStatus;
	}
	
	
	public boolean isAlwaysSpray(){
		return CustomizationMode_DAlwaysSpray == customizationMode;
	}
	public boolean isNimbleSet(){
		return CustomizationMode_DNimbleSet == customizationMode;
	}
	public boolean isAdvSet(){
		return CustomizationMode_DAdvSet == customizationMode;
	}
	
	public void setCustomizationMode(char customizationMode) {
		this.customizationMode = customizationMode;
	}
	public char getCustomizationMode(){
		return customizationMode;
	}
	
	
	
	/**
	 * Out-of-range days are clamped, not rejected: weekDay 9 writes slot 6 and -1 writes slot 0.
	 */
	public void setWeekDayStatus(int weekDay,boolean on){
		weekDay = checkWeekDayIndex(weekDay);
		weekDaysStatus[weekDay] = on;
	}
	
	public boolean isWeekDayOn(int weekDay){
		weekDay = checkWeekDayIndex(weekDay);
		return weekDaysStatus[weekDay];
	}
	public void setTimeCustomizable(boolean timeCustomizable) {
		this.timeCustomizable = timeCustomizable;
	}
	public void setFreqCustomizable(boolean freqCustomizable) {
		this.freqCustomizable = freqCustomizable;
	}
	public boolean isTimeCustomaizable(){
		return timeCustomizable;
	}
	public boolean isFreqCustomizable(){
		return freqCustomizable; 
	}
	
	/**
	 * Each entry is clamped against its own table's cap, so with caps 10 and 1 a pair with seqNum
	 * 3 is stored as time 3 and frequency 0.
	 */
	public void setAdvCustomizedData(CustomizedTime customizedTime,CustomizedFreq customziedFreq){
		setCustomizedTime(customizedTime);
		setCustomizedFreq(customziedFreq);
	}

	/**
	 * Clamps into 0..max-1; with a cap of 10, index 12 becomes 9 and -2 becomes 0.
	 */
	public int checkCustomizedTimeDataIndex(int index){
	    if(index<0){
	    	index = 0;
	    } else if(index>=maxCustomizationTimeSize){
	        index = maxCustomizationTimeSize-1;
	    }
		return index;
	}
	
	public int checkCustomizedFreqDataIndex(int index){
	    if(index<0){
	    	index = 0;
	    } else if(index>=maxCustomizationFreqSize){
	        index = maxCustomizationFreqSize-1;
	    }
		return index;
	}
	
	public int checkWeekDayIndex(int index){
	    if(index<0){
	    	index = 0;
	    } else if(index>=Max_WeekDay){
	        index = Max_WeekDay-1;
	    }
		return index;
	}
	
	/**
	 * The argument's seqNum is rewritten to the clamped index. If that slot is empty the argument
	 * object itself is stored, so later changes to it show up here; if the slot is taken, its
	 * fields are copied into the existing entry, which keeps its identity for anyone holding it. A
	 * null argument fails on getSeqNum.
	 */
	public void setCustomizedTime(CustomizedTime customizedTime){
		int index = customizedTime.getSeqNum();
		index = checkCustomizedTimeDataIndex(index);
		customizedTime.setSeqNum(index);
		CustomizedTime ctime = customizedTimes.get(customizedTime.getSeqNum());
		if(ctime==null){
			customizedTimes.put(customizedTime.getSeqNum(), customizedTime);
		} else {
			ctime.setAll(customizedTime);
		}
		
	}
	/**
	 * Same store-or-copy rule as setCustomizedTime, clamped against the frequency cap instead.
	 */
	public void setCustomizedFreq(CustomizedFreq customizedFreq){
		int index = customizedFreq.getSeqNum();
		index = checkCustomizedFreqDataIndex(index);
		customizedFreq.setSeqNum(index);
		CustomizedFreq cfreq = customizedFreqs.get(customizedFreq.getSeqNum());
		if(cfreq==null){
			customizedFreqs.put(customizedFreq.getSeqNum(), customizedFreq);
		} else {
			cfreq.setAll(customizedFreq);
		}
	}
	
	/**
	 * The index is used as given, not clamped. With caps 10 and 1, removing 3 deletes only the
	 * time entry, while removing 0 deletes both the time entry and the single frequency entry.
	 */
	public void removeCustomziedData(int index){
	    customizedTimes.remove(Integer.valueOf(index));
	    if(maxCustomizationFreqSize == maxCustomizationTimeSize){
	        //两个表一起删除
	        customizedFreqs.remove(Integer.valueOf(index));
	    } else if(index==0){
	        //删一个频率，只删第一个
	        customizedFreqs.remove(Integer.valueOf(index));
	    }
	}
	
	/**
	 * Follows the same pairing rule as removeCustomziedData, but the entries stay in the tables
	 * with enabled set to false.
	 */
	public void disableCustomizedData(int index){
		disableCustomizedTime(index);
		if(maxCustomizationFreqSize == maxCustomizationTimeSize){
			disableCustomizedFreq(index);
		} else if(index ==0){
			disableCustomizedFreq(index);
		}
	}
	
	
	
	/**
	 * Changes the stored entries in place; the null-key and null-value checks skip such slots,
	 * since a HashMap may hold both.
	 */
	public void setAllCustomizedTimeEnabled(boolean enabled){
		Iterator<Integer> keys = customizedTimes.keySet().iterator();
		for(;keys.hasNext();){
			Integer key = keys.next();
			if(key==null){
				continue;
			}
			CustomizedTime customizedTime = customizedTimes.get(key);
			if(customizedTime!=null){
				customizedTime.setEnabled(enabled);
			}
		}
	}
	
	public void setAllCustomizedFreqEnabled(boolean enabled){
		Iterator<Integer> keys = customizedFreqs.keySet().iterator();
		for(;keys.hasNext();){
			Integer key = keys.next();
			if(key==null){
				continue;
			}
			CustomizedFreq customizedFreq = customizedFreqs.get(key);
			if(customizedFreq!=null){
				customizedFreq.setEnabled(enabled);
			}
		}
	}
		
	/**
	 * No clamping here; a key with no entry is ignored.
	 */
	public void disableCustomizedTime(int index){
		Integer seqNum = index;
		CustomizedTime custoizedTime = customizedTimes.get(seqNum);
		if(custoizedTime!=null){
		    custoizedTime.setEnabled(false);
		}
	}
	
	public void disableCustomizedFreq(int index){
		Integer seqNum = index;
		CustomizedFreq customizedFreq= customizedFreqs.get(seqNum);
		if(customizedFreq!=null){
			customizedFreq.setEnabled(false);
		}
	}
	/**
	 * The index is clamped first, so an out-of-range index reads the last or first slot; the
	 * result is null when that slot is empty.
	 */
	public CustomizedTime getCustomziedTime(int index){
		index = checkCustomizedTimeDataIndex(index);
		return customizedTimes.get(Integer.valueOf(index));
	}
	
	public CustomizedFreq getCustomizedFreq(int index){
		index = checkCustomizedFreqDataIndex(index);
		return customizedFreqs.get(Integer.valueOf(index));
	}
	
	/**
	 * Number of stored entries, which can be below the cap when slots are empty.
	 */
	public int getCustomizationTimeSize(){
		return customizedTimes.size();
	}
	
	public int getCustomizationFreqSize(){
		return customizedFreqs.size();
	}
	
	
	public int getMaxCustomizationTimeSize() {
		return maxCustomizationTimeSize;
	}
	/**
	 * Existing entries are kept. If the cap drops from 10 to 5, an entry at key 8 stays, but
	 * getCustomziedTime(8) now reads key 4.
	 */
	public void setMaxCustomizationTimeSize(int maxCustomizationTimeSize) {
		this.maxCustomizationTimeSize = maxCustomizationTimeSize;
	}
	public int getMaxCustomizationFreqSize() {
		return maxCustomizationFreqSize;
	}
	public void setMaxCustomizationFreqSize(int maxCustomizationFreqSize) {
		this.maxCustomizationFreqSize = maxCustomizationFreqSize;
	}
	/**
	 * Builds a new instance with the same caps and copies the fields. Each table entry is cloned,
	 * so editing an entry in the copy leaves this object unchanged. The two strings are shared,
	 * which is harmless because strings cannot change.
	 */
	public MistingDevInfo clone(){
		MistingDevInfo di = new MistingDevInfo(this.maxCustomizationTimeSize,this.maxCustomizationFreqSize);
		di.customizationMode = this.customizationMode;
		di.freqCustomizable = this.freqCustomizable;
		di.powerStatus = this.powerStatus;
		di.runningHours = this.runningHours;
		di.runningMinutes = this.runningMinutes;
		di.runningSeconds = this.runningSeconds;
		di.timeCustomizable = this.timeCustomizable;
		for(int i=0;i<di.weekDaysStatus.length;i++){
			di.weekDaysStatus[i] = this.weekDaysStatus[i]; 
		}
		Iterator<Integer> keys = this.customizedFreqs.keySet().iterator(); 
		for(;keys.hasNext();){
			Integer key = keys.next();
			CustomizedFreq cf = this.customizedFreqs.get(key);
			di.customizedFreqs.put(key,cf==null?null:cf.clone());
		}
		keys = this.customizedTimes.keySet().iterator();
		for(;keys.hasNext();){
			Integer key = keys.next();
			CustomizedTime ct = this.customizedTimes.get(key);
			di.customizedTimes.put(key, ct==null?null:ct.clone());
		}
		di.deviceId = deviceId;
		di.dateTimeInDev = dateTimeInDev;
		return di;
	}
	
	/**
	 * Locks only on this object, not on the source. Both tables are cleared and refilled with
	 * clones of the source entries, so slots missing in the source disappear here. The two caps of
	 * this object are kept as they are.
	 */
	public synchronized void cloneFrom(MistingDevInfo di){
		this.customizationMode = di.customizationMode;
		this.freqCustomizable = di.freqCustomizable;
		this.powerStatus = di.powerStatus;
		this.runningHours = di.runningHours;
		this.runningMinutes = di.runningMinutes;
		this.runningSeconds = di.runningSeconds;
		this.timeCustomizable = di.timeCustomizable;
		for(int i=0;i<di.weekDaysStatus.length;i++){
			this.weekDaysStatus[i] = di.weekDaysStatus[i]; 
		}
		this.customizedFreqs.clear();
		Iterator<Integer> keys = di.customizedFreqs.keySet().iterator(); 
		for(;keys.hasNext();){
			Integer key = keys.next();
			CustomizedFreq cf = di.customizedFreqs.get(key);
			this.customizedFreqs.put(key,cf==null?null:cf.clone());
		}
		this.customizedTimes.clear();
		keys = di.customizedTimes.keySet().iterator();
		for(;keys.hasNext();){
			Integer key = keys.next();
			CustomizedTime ct = di.customizedTimes.get(key);
			this.customizedTimes.put(key, ct==null?null:ct.clone());
		}		
		this.deviceId = di.deviceId;
		this.dateTimeInDev = di.dateTimeInDev;
	}
	
	/**
	 * The running-time parts are appended with no separator, so 1 h 5 min 30 s prints as "1530".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("Running:");sb.append(this.getRunningHours());sb.append(this.getRunningMinutes());sb.append(this.getRunningSeconds());
		sb.append(",Power:");sb.append(this.isPowerOn());
		sb.append(",SetMode:");sb.append(this.getCustomizationMode());
		sb.append(",WeekSet:");
		for(int i=0;i<this.weekDaysStatus.length;i++){
			sb.append(i);sb.append("-");sb.append(this.weekDaysStatus[i]);sb.append(",");
		}
		sb.append("TimeSetEnable:");sb.append(this.timeCustomizable);
		sb.append(",FreqSetEnable:");sb.append(this.freqCustomizable);
		sb.append(",SetTimes:");
		Iterator<Integer> keys = this.customizedTimes.keySet().iterator();
		for(;keys.hasNext();){
			Integer key = keys.next();
			CustomizedTime ct = this.customizedTimes.get(key);
			if(ct==null){
				sb.append(String.valueOf(key));
				sb.append(":null,");
			} else {
				sb.append(ct);
				sb.append(",");
			}
		}
		sb.append("SetFreqs:");
		keys = this.customizedFreqs.keySet().iterator();
		for(;keys.hasNext();){
			Integer key = keys.next();
			CustomizedFreq ct = this.customizedFreqs.get(key);
			if(ct==null){
				sb.append(String.valueOf(key));
				sb.append(":null,");
			} else {
				sb.append(ct);
				sb.append(",");
			}
		}
		return sb.toString();
				
	}
	/**
	 * Prints the default mode, then the mode of a clone taken after switching to advanced mode,
	 * showing that clone carries the mode over.
	 */
	public static void main(String[] args){
		MistingDevInfo mdi = new MistingDevInfo(10,10);
		System.out.println(mdi.getCustomizationMode());
		mdi.setCustomizationMode(CustomizationMode_DAdvSet);
		
		MistingDevInfo mdi1 = mdi.clone();
		System.out.println(mdi1.getCustomizationMode());
	}
    public String getDateTimeInDev() {
        return dateTimeInDev;
    }
    public void setDateTimeInDev(String dateTimeInDev) {
        this.dateTimeInDev = dateTimeInDev;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


	/**
	 * One time window (from hour:minute to hour:minute) in a table slot. seqNum and enabled are
	 * package-visible, so MistingDevInfo code can read them directly.
	 */
	public static class CustomizedTime implements Serializable,Cloneable{
        int seqNum;
		boolean enabled;
		private int fromHour;
		private int fromMin;
		private int toHour;
		private int toMin;
		public int getSeqNum() {
            return seqNum;
        }
        public void setSeqNum(int seqNum) {
            this.seqNum = seqNum;
        }
        public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		/**
		 * Turns the start time into minutes since midnight, for example 7:30 gives 450. If that
		 * falls outside the allowed range, both hour and minute are overwritten with the matching
		 * boundary pair from MistingCmdConstants.
		 */
		protected void adjustFromTime(){
			int fmin = this.fromHour*60+this.fromMin;
			if(fmin<Min_FromTimeInMin){
				fromHour=Min_FromHour;
				fromMin = Min_FromMin;
			}
			if(fmin>Max_FromTimeInMin){
				fromHour=Max_FromHour;
				fromMin = Max_FromMin;
			}
		}
		
		/**
		 * Same clamping as adjustFromTime, applied to the end time with its own bounds.
		 */
		protected void adjustToTime(){
			int tmin = this.toHour*60+this.toMin;
			if(tmin<Min_ToTimeInMin){
				toHour=Min_ToHour;
				toMin = Min_ToMin;
			}
			if(tmin>Max_ToTimeInMin){
				toHour=Max_ToHour;
				toMin = Max_ToMin;
			}
		}
		
		/**
		 * Each time getter runs the adjust step first, so reading a value can change the stored
		 * fields.
		 */
		public int getFromHour() {
			adjustFromTime();
			return fromHour;
		}
		public void setFromHour(int fromHour) {
			this.fromHour = fromHour;
		}
		public int getFromMin() {
			adjustFromTime();
			return fromMin;
		}
		public void setFromMin(int fromMin) {
			this.fromMin = fromMin;
		}
		public int getToHour() {
			adjustToTime();
			return toHour;
		}
		public void setToHour(int toHour) {
			this.toHour = toHour;
		}
		public int getToMin() {
			adjustToTime();
			return toMin;
		}
		public void setToMin(int toMin) {
			this.toMin = toMin;
		}
		/**
		 * Copies every field, seqNum included, so setCustomizedTime relies on the argument's
		 * seqNum already being clamped.
		 */
		public void setAll(CustomizedTime ct){
			this.seqNum = ct.seqNum;
			this.enabled = ct.enabled;
			this.fromHour = ct.fromHour;
		    this.fromMin = ct.fromMin;
		    this.seqNum = ct.seqNum;
		    this.toHour = ct.toHour;
		    this.toMin = ct.toMin;
		    
		}
		/**
		 * Compares through the getters, so both objects are clamped in place before comparing. Two
		 * windows that differ only in out-of-range times can therefore compare equal.
		 */
		public boolean equals(Object obj){
			if(obj == null) return false;
			if(!(obj instanceof CustomizedTime)){
				return false;
			}
			CustomizedTime custoTime = (CustomizedTime)obj;
			
			return seqNum == custoTime.seqNum && enabled==custoTime.enabled && getFromHour() == custoTime.getFromHour()
					&& getFromMin() == custoTime.getFromMin() && getToHour() == custoTime.getToHour() && getToMin() == custoTime.getToMin();
					
		}
		/**
		 * Reads the raw fields, so values that no getter has clamped yet are printed as stored.
		 */
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("CTime:");
			sb.append(seqNum);sb.append(",");
			sb.append(enabled);sb.append("[");
			sb.append(fromHour);sb.append(":");sb.append(fromMin);sb.append("]");
			sb.append("-");sb.append("[");
			sb.append(toHour);sb.append(":");sb.append(toMin);sb.append("]");
			
			return sb.toString();
		}
		/**
		 * Copies the raw fields without clamping.
		 */
		public CustomizedTime clone(){
			CustomizedTime ct = new CustomizedTime();
			ct.seqNum = this.seqNum;
			ct.enabled = this.enabled;
			ct.fromHour = this.fromHour;
			ct.fromMin = this.fromMin;
			ct.toHour = this.toHour;
			ct.toMin = this.toMin;
			return ct;
		}
	}
    /**
     * One spray/pause cycle in a table slot; each duration has its own unit character, seconds by
     * default.
     */
    public static class CustomizedFreq implements Serializable,Cloneable{
    	public final static char FreqTimeUnit_Second = 's'; 
    	public final static char FreqTimeUnit_Minute = 'm'; 
    	public final static char FreqTimeUnit_Hour = 'h';
    	int seqNum;
		boolean enabled;
		int workTime;
		int pauseTime;		//暂停时间
		char workTimeUnit;
		char pauseTimeUnit;
		
		public CustomizedFreq(){
			this(FreqTimeUnit_Second,FreqTimeUnit_Second);
		}
		public CustomizedFreq(char workTimeUnit,char pauseTimeUnit){
		    this.workTimeUnit = workTimeUnit;
		    this.pauseTimeUnit = pauseTimeUnit;
		}
		public void setSeqNum(int seqNum) {
            this.seqNum = seqNum;
        }
		public int getSeqNum() {
            return seqNum;
        }
		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		/**
		 * Clamps on read without storing, using second-based bounds, and does not look at
		 * workTimeUnit. A stored value below Min_ToWorkSec reads as Min_ToWorkSec, and the field
		 * keeps the original value.
		 */
		public int getWorkTime() {
			if(workTime<Min_ToWorkSec){
				return Min_ToWorkSec;
			} else if(workTime>Max_ToWorkSec){
				return Max_ToWorkSec;
			}
			return workTime;
		}
		public void setWorkTime(int workTime) {
			this.workTime = workTime;
		}
		public char getWorkTimeUnit() {
			return workTimeUnit;
		}
		public void setWorkTimeUnit(char workTimeUnit) {
			this.workTimeUnit = workTimeUnit;
		}
		/**
		 * Same read-time clamping as getWorkTime, with the pause bounds.
		 */
		public int getPauseTime() {
			if(pauseTime<Min_ToPauseSec){
				return Min_ToPauseSec;
			} else if(pauseTime>Max_ToPauseSec){
				return Max_ToPauseSec;
			}
			return pauseTime;
		}
		public void setPauseTime(int pauseTime) {
			this.pauseTime = pauseTime;
		}
		public char getPauseTimeUnit() {
			return pauseTimeUnit;
		}
		public void setPauseTimeUnit(char pauseTimeUnit) {
			this.pauseTimeUnit = pauseTimeUnit;
		}
		/**
		 * Copies the raw, unclamped values and both units, including seqNum.
		 */
		public void setAll(CustomizedFreq cFreq){
			enabled = cFreq.enabled;
			pauseTime = cFreq.pauseTime;
			pauseTimeUnit = cFreq.pauseTimeUnit;
			seqNum = cFreq.seqNum;
			workTime = cFreq.workTime;
			workTimeUnit = cFreq.workTimeUnit;
		}
		/**
		 * Durations are compared after clamping, so two entries whose work times are both below
		 * the minimum compare equal.
		 */
		public boolean equals(Object obj){
			if(obj == null) return false;
			if(!(obj instanceof CustomizedFreq)){
				return false;
			}
			CustomizedFreq cfreq = (CustomizedFreq)obj;
			
			return seqNum == cfreq.seqNum && enabled==cfreq.enabled && getWorkTime() == cfreq.getWorkTime()
					&& getWorkTimeUnit() == cfreq.getWorkTimeUnit() && getPauseTime() == cfreq.getPauseTime() && getPauseTimeUnit() == cfreq.getPauseTimeUnit();
					
		}
		
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("CFreq:");
			sb.append(seqNum);sb.append(",");
			sb.append(enabled);sb.append("[");
			sb.append(workTime);sb.append(" ");sb.append(workTimeUnit);
			sb.append("],[");
			sb.append(pauseTime);sb.append(" ");sb.append(pauseTimeUnit);sb.append("]");
			
			return sb.toString();
		}
		/**
		 * The units go through the two-argument constructor, and the other fields are copied raw.
		 */
		public CustomizedFreq clone(){
			CustomizedFreq ct = new CustomizedFreq(this.workTimeUnit,this.pauseTimeUnit);
			ct.seqNum = this.seqNum;
			ct.enabled = this.enabled;
			ct.workTime = this.workTime;
			ct.pauseTime = this.pauseTime;
			return ct;
		}
	}

}
