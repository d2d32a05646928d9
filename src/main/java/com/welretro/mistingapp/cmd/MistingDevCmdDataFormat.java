/*
 * Converts between the fixed-width text fields used in device commands and the state held in one
 * MistingDevInfo object. Each getter reads the wrapped device and renders zero-padded digits or a
 * single flag character. Each setter parses such text, clamps or maps the values, and writes them
 * back to the same device, so later getters see every change. Flag characters follow one rule
 * throughout: setters read '0' as on or enabled and any other character as off, and getters emit
 * '0' or '1'. The command classes are built around an instance of this class and call its getters
 * to form their command text.
 */
package com.welretro.mistingapp.cmd;

import com.welretro.mistingapp.MistingDevInfo;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdException;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Adapts the Misting Device class to the data in network transportation.
 */
public class MistingDevCmdDataFormat implements MistingCmdConstants {
    /**
     * Renders at least two digits, so 7 becomes "07". Values of three or more digits come out
     * wider, and negatives carry a leading minus.
     */
    private NumberFormat timeFormat=new DecimalFormat("00");
    /**
     * Pads work and pause times to at least five digits, e.g. 35 becomes "00035".
     */
    private NumberFormat freqFormat=new DecimalFormat("00000");
    /**
     * Holds the single device that every getter reads and every setter writes. It is assigned only
     * in the constructor.
     */
    private MistingDevInfo device;

    public MistingDevCmdDataFormat(MistingDevInfo device) {
        this.device=device;
    }

    //Time format is decimal: "HHMMSS" for running time of misting device
    public String getRunningTime() {
        // Joins three two-digit fields, so 9 hours, 5 minutes and 0 seconds give "090500".
        StringBuffer sb=new StringBuffer();
        sb.append(timeFormat.format(device.getRunningHours()));
        sb.append(timeFormat.format(device.getRunningMinutes()));
        sb.append(timeFormat.format(device.getRunningSeconds()));

        return sb.toString();
    }

    public void setRunningTime(String runTime) {
        // Exactly six characters are required. A string of the right length with non-digits still
        // fails, later, in Integer.parseInt with NumberFormatException.
        if(runTime==null || runTime.length()<6 || runTime.length()>6)
            throw new MistingDevCmdException("Invalid running time:["+runTime+"]");

        // Fields are read as HH, MM and SS, and each is clamped by checkRunningTimeData before it
        // is stored. If a later field fails to parse, the earlier fields have already been written
        // to the device.
        int hour=Integer.parseInt(runTime.substring(0,2));
        device.setRunningHours(checkRunningTimeData(hour));
        int min=Integer.parseInt(runTime.substring(2,4));
        device.setRunningMinutes(checkRunningTimeData(min));
        int sec=Integer.parseInt(runTime.substring(4,6));
        device.setRunningSeconds(checkRunningTimeData(sec));
    }
    public void setPowerStatus(char c) {
        // Only Switch_On turns the power on; every other character, including unknown ones, powers
        // off.
        if(Switch_On==c)
            device.setPowerOn();
        else
            device.setPowerOff();
    }
    public char getPowerStatus() {
        return device.isPowerOn()?Switch_On:Switch_Off;
    }
    public void setCustomizationMode(char c) {
        char dc=0;
        // An unknown character falls back to CustomizationMode_AlwaysSpay, so this setter only
        // ever stores one of the three known modes.
        if(c==CustomizationMode_AlwaysSpay)
            dc=CustomizationMode_AlwaysSpay;
        else if(c==CustomizationMode_NimbleSet)
            dc=CustomizationMode_NimbleSet;
        else if(c==CustomizationMode_AdvSet)
            dc=CustomizationMode_AdvSet;
        else
            dc=CustomizationMode_AlwaysSpay;

        device.setCustomizationMode(dc);
    }
    public char getCustomizationMode() {
        // Any stored value other than NimbleSet or AdvSet is reported as AlwaysSpay, which matches
        // the setter's fallback.
        char c=device.getCustomizationMode();
        if(c==CustomizationMode_NimbleSet)
            return CustomizationMode_NimbleSet;
        if(c==CustomizationMode_AdvSet)
            return CustomizationMode_AdvSet;
        return CustomizationMode_AlwaysSpay;
    }

    public void setSpecWeekDay(int i, char c) {
        // Any character other than '0', not only '1', turns the day off. The index goes to the
        // device unchecked.
        if('0'==c)
            device.setWeekDayStatus(i,true);
        else
            device.setWeekDayStatus(i,false);
    }
    public void setAllWeekDay(String days) {
        //one char per week day, '0' means the day is on
        if(days==null || days.length()!=7)
            throw new MistingDevCmdException("Invalid week day:["+days+"]");

        // Days are applied one at a time, in index order, through setSpecWeekDay. The length check
        // keeps the indices to 0 through 6.
        for(int i=0;i<days.length();i++) {
            setSpecWeekDay(i,days.charAt(i));
        }
    }
    public char getSpecWeekDay(int i) {
        return device.isWeekDayOn(i)?'0':'1';
    }
    public String getAllWeekDays() {
        StringBuffer sb=new StringBuffer();
        char c;
        // Always builds seven characters, the inverse of setAllWeekDay.
        for(int i=0;i<7;i++) {
            c=getSpecWeekDay(i);
            sb.append(c);
        }
        return sb.toString();
    }

    public void setTimeCustomizable(char c) {
        // Uses the same flag rule as the week days: '0' enables, and anything else disables.
        if(c=='0')
            device.setTimeCustomizable(true);
        else
            device.setTimeCustomizable(false);
    }
    public char getTimeCustomizable() {
        return device.isTimeCustomaizable()?'0':'1';
    }

    public void setFreqCustomizable(char c) {
        if(c=='0')
            device.setFreqCustomizable(true);
        else
            device.setFreqCustomizable(false);
    }
    public char getFreqCustomizable() {
        return device.isFreqCustomizable()?'0':'1';
    }

    /**
     * set device customized time at specified sequence with customized time string.
     * @param timeStr : customized time string: <seq><enable\disable><fromHour><fromMin><toHour><toMin>
     */
    public void setCustomizedTime(String timeStr){
        // The layout is 2+1+2+2+2+2 characters, so exactly 11 are required.
        if(timeStr==null || timeStr.length()!=11)
            throw new MistingDevCmdException("Invalid customized time:["+timeStr+"]");

        //parse in order of seq, enable/disable, fromHour, fromMin, toHour, toMin
        int seq=Integer.parseInt(timeStr.substring(0,2));
        // Only '0' enables the entry; any other character in this position disables it.
        boolean isEnable=timeStr.charAt(2)=='0';
        // All fields are parsed before anything is stored, so a non-digit field throws
        // NumberFormatException and leaves the device unchanged. For example, "200673324-2" gives
        // seq 20, enabled, fromHour 67, fromMin 33, toHour 24 and toMin -2.
        int fromHour=Integer.parseInt(timeStr.substring(3,5));
        int fromMin=Integer.parseInt(timeStr.substring(5,7));
        int toHour=Integer.parseInt(timeStr.substring(7,9));
        int toMin=Integer.parseInt(timeStr.substring(9,11));

        // Hours are clamped into Min_SettingTime to Max_SettingHour and minutes into
        // Min_SettingTime to Max_SettingMin. The sequence number is not checked here.
        fromHour=checkSettingHour(fromHour);
        fromMin=checkSettingMinute(fromMin);
        toHour=checkSettingHour(toHour);
        toMin=checkSettingMinute(toMin);

        // A fresh CustomizedTime is built on each call and handed to the device whole.
        MistingDevInfo.CustomizedTime time= new MistingDevInfo.CustomizedTime();

        //set time in order of seq, fromHour, fromMin, toHour, toMin, enable/disable
        time.setSeqNum(seq);
        time.setFromHour(fromHour);
        time.setFromMin(fromMin);
        time.setToHour(toHour);
        time.setToMin(toMin);
        time.setEnabled(isEnable);

        //store the customized time in the device
        device.setCustomizedTime(time);
    }

    /**
     * determin the customized time enabled according to time value, otherwise the value may be invalid
     * @param time the set time
     */
    public void determinCustmizedTimeEnabled(MistingDevInfo.CustomizedTime time) {
        // An all-zero span, such as 00:00 to 00:00, counts as disabled; any non-zero hour or
        // minute enables it.
        boolean enabled=time.getFromHour()!=0 || time.getFromMin()!=0 || time.getToHour()!=0 || time.getToMin()!=0;

        time.setEnabled(enabled);
    }
    public String getCustomizedTime(int seq){
        //format: seq+enabled/disabled+fromHour+fromMin+toHour+toMin
        StringBuffer sb=new StringBuffer();
        // A null entry is rendered as a disabled placeholder from the requested seq and the Min_
        // constants, so the caller always gets the same layout.
        MistingDevInfo.CustomizedTime time=device.getCustomziedTime(seq);

        if(time !=null) {
            sb.append(timeFormat.format(time.getSeqNum()));
            // Emits '0' for enabled and '1' for disabled, the form that setCustomizedTime reads
            // back.
            sb.append(time.isEnabled() ? '0' : '1');
            sb.append(timeFormat.format(time.getFromHour()));
            sb.append(timeFormat.format(time.getFromMin()));
            sb.append(timeFormat.format(time.getToHour()));
            sb.append(timeFormat.format(time.getToMin()));
        } else {
            sb.append(timeFormat.format(seq));
            sb.append('1');
            sb.append(timeFormat.format(Min_FromHour));
            sb.append(timeFormat.format(Min_FromMin));
            sb.append(timeFormat.format(Min_ToHour));
            sb.append(timeFormat.format(Min_ToMin));
        }

        return sb.toString();
    }

    /**
     *
     * @param seq sequence of the customized freq
     * @return customized freq string for specified sequence. Format: <seq> + enable/disable + workTime + pauseTime
     */
    //seq (2 digits) + enable/disable(0/1) + workTime (5 digits) + pauseTime (5 digits)
    public String getCustomizedFreq(int seq) {
        StringBuffer sb=new StringBuffer();
        // A missing entry gives the seq, then '1' for disabled, then the minimum work and pause
        // values as two five-digit fields.
        MistingDevInfo.CustomizedFreq freq=device.getCustomizedFreq(seq);

        if(freq!=null) {
            sb.append(timeFormat.format(freq.getSeqNum()));
            sb.append(freq.isEnabled()?'0':'1');
            sb.append(freqFormat.format(freq.getWorkTime()));
            sb.append(freqFormat.format(freq.getPauseTime()));
        } else {
            sb.append(timeFormat.format(seq));
            sb.append('1');
            sb.append(freqFormat.format(Min_ToWorkSec));
            sb.append(freqFormat.format(Min_ToPauseSec));
        }

        return sb.toString();
    }
    public void setCustomizedFreq(String freqStr) {
        // The layout is 2+1+5+5 characters. For example, "0300003586400" gives seq 3, enabled,
        // work 35 and pause 86400. Unlike the time setter, no value is clamped.
        if(freqStr==null || freqStr.length()!=13)
            throw new MistingDevCmdException("Invalid customized freq:["+freqStr+"]");

        // A non-digit field throws NumberFormatException before the new entry reaches the device.
        int seq=Integer.valueOf(freqStr.substring(0,2));
        boolean enableFlag= freqStr.charAt(2)=='0';
        int worktime=Integer.valueOf(freqStr.substring(3,8));
        int pausetime=Integer.valueOf(freqStr.substring(8,13));
        MistingDevInfo.CustomizedFreq freq=new MistingDevInfo.CustomizedFreq();
        freq.setPauseTime(pausetime);
        freq.setWorkTime(worktime);
        freq.setSeqNum(seq);
        freq.setEnabled(enableFlag);

        device.setCustomizedFreq(freq);
    }

    public void determinCustomizedFreqEnabled(MistingDevInfo.CustomizedFreq freq) {
        // Zero work together with zero pause means disabled; either value being non-zero enables
        // the entry.
        boolean enabled=freq.getPauseTime()!=0 || freq.getWorkTime()!=0;

        freq.setEnabled(enabled);
    }

    /**
     * @return device info
     */
    public MistingDevInfo getDevice() {
        return device;
    }

    //Date Time in Misting Device. get and set Functions
    public void setDateTimeInDev(String dateTime) {
        // Passed straight to the device with no format check here.
        device.setDateTimeInDev(dateTime);
    }

    public String getDateTimeInDev() {
        return device.getDateTimeInDev();
    }
    /**
     * Misting Device Class testing...
     * @param args
     */
    public static void main(String[] args) {
        MistingDevInfo dev=new MistingDevInfo(10,10);
        MistingDevCmdDataFormat nmd=new MistingDevCmdDataFormat(dev);

        System.out.println("Testing Misting Device Classes...");

        nmd.setCustomizationMode('2');
        System.out.println("customization mode:"+nmd.getCustomizationMode());

        String freq="0100003500123";
        nmd.setCustomizedFreq(freq);
        freq="0300003586400";
        nmd.setCustomizedFreq(freq);
        // Reuses sequence 01 with new values to exercise a second write to the same sequence.
        freq="0100013501123";
        nmd.setCustomizedFreq(freq);
        for(int i=0;i<dev.getMaxCustomizationFreqSize();i++) {
            System.out.println("mdev freq "+i+":"+dev.getCustomizedFreq(i));
            System.out.println("mpro freq "+i+":"+nmd.getCustomizedFreq(i));
        }

        //test time setting
        nmd.setCustomizedTime("00067339011");
        nmd.setCustomizedTime("00023339059");
        nmd.setCustomizedTime("11067339060");
        nmd.setCustomizedTime("01067339011");
        nmd.setCustomizedTime("02023342311");
        nmd.setCustomizedTime("200673324-2");
        nmd.setCustomizedTime("16067339011");
        nmd.setCustomizedTime("220343390-3");
        nmd.setCustomizedTime("03067339011");
        for(int j=0;j<dev.getMaxCustomizationTimeSize();j++) {
            System.out.println("mdev time "+j+":"+dev.getCustomziedTime(j));
            System.out.println("mpro time "+j+":"+nmd.getCustomizedTime(j));
        }

        freq="0000023400456";
        nmd.setCustomizedFreq(freq);
        System.out.println("nimble freq: "+nmd.getCustomizedFreq(0));
        System.out.println("nimble freq: "+dev.getCustomizedFreq(11));

        //test time setting
        nmd.setCustomizedTime("02054672345");
        nmd.setCustomizedTime("04053672335");
        // Parses as seq 01, enabled, fromHour 54, fromMin -1, toHour 21 and toMin -2. The negative
        // fields are clamped up to Min_SettingTime.
        nmd.setCustomizedTime("01054-121-2");
        for(int j=0;j<dev.getMaxCustomizationFreqSize();j++) {
            System.out.println("mdev time "+j+":"+dev.getCustomziedTime(j));
            System.out.println("mpro time "+j+":"+nmd.getCustomizedTime(j));
        }

        nmd.setFreqCustomizable('1');
        nmd.setTimeCustomizable('0');

        System.out.println("nimble freq switch:"+dev.isFreqCustomizable()+":"+nmd.getFreqCustomizable()
                +", nimble time switch:"+dev.isTimeCustomaizable()+":"+nmd.getTimeCustomizable());

        // '2' goes to setPowerOff unless it equals Switch_On.
        nmd.setPowerStatus('2');
        // Splits into "90", "92" and "-2", and each is then clamped by checkRunningTimeData.
        nmd.setRunningTime("9092-2");
        // Switches on the days at indices 1, 2 and 5. The '3' at index 4 counts as off.
        nmd.setAllWeekDay("1001301");

        System.out.println("power:"+dev.isPowerOn()+","+nmd.getPowerStatus());
        System.out.println("r time:"+dev.getRunningHours()+"-"+dev.getRunningMinutes()+"-"+dev.getRunningSeconds()+", "+nmd.getRunningTime());
        for(int k=0;k<7;k++) {
            System.out.println("week days:"+dev.isWeekDayOn(k));
        }
        System.out.println("week days str:"+nmd.getAllWeekDays());
    }

    /**
     * Returns the nearer bound for values outside Min_RunningTimeData to Max_RunningTimeData, and
     * never throws.
     */
    public int checkRunningTimeData(int time) {
        if (time < Min_RunningTimeData)
            return Min_RunningTimeData;
        else if (time > Max_RunningTimeData)
            return Max_RunningTimeData;
        return time;
    }

    /**
     * Clamps an hour into Min_SettingTime to Max_SettingHour. Minutes share the same lower bound
     * but use Max_SettingMin.
     */
    public int checkSettingHour(int hour) {
        if(hour < Min_SettingTime)
            return Min_SettingTime;
        else if(hour > Max_SettingHour)
            return Max_SettingHour;
        return hour;
    }

    public int checkSettingMinute(int min) {
        if(min < Min_SettingTime)
            return Min_SettingTime;
        else if(min > Max_SettingMin)
            return Max_SettingMin;
        return min;
    }
}
