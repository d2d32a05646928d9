/*
 * Edits a MistingDevInfo read from the launching intent's "SetData" extra: seven weekday toggles,
 * a master time switch, a frequency switch, and rows of from/to time buttons, each row with its
 * own switch. onCreate loads the data, afterContentViewSet wires listeners and sizes views once a
 * layout is set, and syncDataToUI copies the data into the toggles. User changes reach custSetData
 * through onCheckedChanged and onTimeSet. The four per-row lists share one index and are read
 * under batchUIObjectsLock. Back, and the back key, open a SaveConfirmDialog, and its
 * MistingCfgListener callbacks finish the screen with or without RESULT_OK.
 */
package com.welretro.mistingapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.welretro.mistingapp.MistingDevInfo.CustomizedTime;
import com.welretro.mistingapp.cmd.MistingCmdConstants;
import com.welretro.mistingapp2.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomizationActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, TimePickerDialog.OnTimeSetListener, MistingCmdConstants, MistingCfgListener
{
	
	/**
	 * Every lookup, bulk enable and button-text update over the four per-row lists synchronizes on
	 * this object.
	 */
	protected Object batchUIObjectsLock = new Object();
	protected ToggleButton timeSetOnBtn;
	protected ToggleButton freqSetOnBtn;
	/**
	 * Index i is the weekday index passed to isWeekDayOn and setWeekDayStatus, in the order
	 * toggleButton1 to toggleButton7.
	 */
	protected ToggleButton[] dateBtns = new ToggleButton[7];
	protected LinearLayout timeSetRBLay;
	/**
	 * The button whose time picker was opened last; onTimeSet uses it to find the row and whether
	 * the start or the end changes.
	 */
	protected Button lastTimeBtn = null;
	protected TimePickerDialog lastTPDialog = null;
	
	/**
	 * Parallel lists: index i of each one is the same time row, and it is also the index passed to
	 * getCustomziedTime.
	 */
	protected ArrayList<CompoundButton> timeSwitches;
	protected ArrayList<Button> timeFromBtns;
	protected ArrayList<Button> timeToBtns;
	protected ArrayList<TextView> timeTextViews;
	

	protected float[][] dateBtnPosFactor =
	{ 
		{0,.78f,.98f,.45f,-.45f,-.98f,-.78f}, 
		{0,.36f,1.21f,1.89f,1.89f,1.21f,.36f}
	};
	
	/**
	 * onCreate sets the pattern "00", so 7 prints as "07"; getTimeBtnHourAndMin depends on that
	 * fixed width.
	 */
	protected DecimalFormat timeFormat = (DecimalFormat) DecimalFormat.getInstance();
	
	protected Button backBtn;
	private TextView titileView;
	protected Button guidBtn;
	protected Button okBtn;
	
	protected MistingDevInfo custSetData = null;
	@SuppressWarnings("unused")
	protected ColorStateList oriTextCST;
	
	@SuppressWarnings("unused")
	protected float hBtnPercent = 0.07f;
	@SuppressWarnings("unused")
	protected float wBtnPercent = 0.96f;
	protected float nSwitch_WP=0.8f, nSwitch_HP=0.9f;
	protected float onNSwitchRatio = 1.882353f;
	@SuppressWarnings("unused")
	protected int nSwitchW,nSwitchH;
	
	public static Logger logger;
	
	static
	{
		// initialise the app's logger factory before creating the logger
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(CustomizationActivity.class);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		timeFormat.applyPattern("00");

		// May be null if the extra is absent; syncDataToUI returns early on null, but the change
		// handlers use it directly.
		custSetData = (MistingDevInfo) this.getIntent().getSerializableExtra("SetData");
	}
	
	/**
	 * Must run after setContentView with a layout that holds these ids, or findViewById returns
	 * null and the first setOnClickListener throws.
	 */
	protected void afterContentViewSet()
	{	
		this.backBtn = (Button) this.findViewById(R.id.backBtn);
		this.backBtn.setOnClickListener(this);
		this.okBtn = (Button) this.findViewById(R.id.okBtn);
		this.okBtn.setOnClickListener(this);
		this.titileView = (TextView) this.findViewById(R.id.titileView);
		this.guidBtn = (Button) this.findViewById(R.id.guidBtn);
		this.guidBtn.setOnClickListener(this);
		this.guidBtn.setCompoundDrawablePadding(5);
		this.timeSetOnBtn = (ToggleButton) this.findViewById(R.id.timeSetOnBtn);
		this.timeSetOnBtn.setOnCheckedChangeListener(this);
		this.freqSetOnBtn = (ToggleButton) this.findViewById(R.id.freqSetOnBtn);
		this.freqSetOnBtn.setOnCheckedChangeListener(this);
		
		
		this.dateBtns[0] = (ToggleButton) this.findViewById(R.id.toggleButton1);
		this.dateBtns[0].setOnCheckedChangeListener(this);
		this.dateBtns[1] = (ToggleButton) this.findViewById(R.id.toggleButton2);
		this.dateBtns[1].setOnCheckedChangeListener(this);
		this.dateBtns[2] = (ToggleButton) this.findViewById(R.id.toggleButton3);
		this.dateBtns[2].setOnCheckedChangeListener(this);
		this.dateBtns[3] = (ToggleButton) this.findViewById(R.id.toggleButton4);
		this.dateBtns[3].setOnCheckedChangeListener(this);
		this.dateBtns[4] = (ToggleButton) this.findViewById(R.id.toggleButton5);
		this.dateBtns[4].setOnCheckedChangeListener(this);
		this.dateBtns[5] = (ToggleButton) this.findViewById(R.id.toggleButton6);
		this.dateBtns[5].setOnCheckedChangeListener(this);
		this.dateBtns[6] = (ToggleButton) this.findViewById(R.id.toggleButton7);
		this.dateBtns[6].setOnCheckedChangeListener(this);
		
		///////////////////////////////////////////////////////////////////////////
		
		LinearLayout dateRowLayout = (LinearLayout) this.findViewById(R.id.dateRowLayout);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Row height is half the screen height minus four logo heights; a 1920 px screen with a
		// logo height of 100 gives 960 - 400 = 560.
		int objHigh = dm.heightPixels/2-MistingAppGlobal.AppLogoHeight*4;
		LinearLayout.LayoutParams lpDateRowLayout= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,objHigh);
		dateRowLayout.setLayoutParams(lpDateRowLayout);
		
		int resizeFrom = MistingAppGlobal.AppLogoWidth;
		// A logo width of 100 gives 20.
		int resizeVal = (int)(resizeFrom/5.0);
		// Each day toggle is a square 0.9/4 of the screen width, so 1080 px gives 243 px; the
		// second row is three such squares wide.
		float widthSet = (float) (dm.widthPixels*0.9/4.0);
		for (int idx=0;idx<this.dateBtns.length;++idx)
		{
			LinearLayout.LayoutParams lpDateBtns = new LinearLayout.LayoutParams((int)widthSet,(int)widthSet);
			this.dateBtns[idx].setLayoutParams(lpDateBtns);
			this.dateBtns[idx].setPadding(0, 0, 0, resizeVal*4);
		}
		LinearLayout dateRowLayout2 = (LinearLayout) this.findViewById(R.id.dateRowLayout2);
		LinearLayout.LayoutParams lpDateRowLayout2= new LinearLayout.LayoutParams((int)widthSet*3,(int)widthSet);
		// Integer arithmetic, so a logo width of 100 gives a 33 px margin.
		lpDateRowLayout2.topMargin = MistingAppGlobal.AppLogoWidth*1/3; 
		dateRowLayout2.setLayoutParams(lpDateRowLayout2);
		
		int backBtnWidth = MistingAppGlobal.AppLogoWidth;
		int backBtnHeight = MistingAppGlobal.AppLogoHeight;
		LinearLayout.LayoutParams lpBackBtn = new LinearLayout.LayoutParams(backBtnWidth,backBtnHeight);
		this.backBtn.setLayoutParams(lpBackBtn);
		// The OK button is 2.4 times the back button's width and 4 px taller, so a 100 x 100 logo
		// gives 240 x 104.
		LinearLayout.LayoutParams lpOkBtn = new LinearLayout.LayoutParams((int)(1f*backBtnWidth*2.4),backBtnHeight+4);
		lpOkBtn.gravity= Gravity.RIGHT;
		lpOkBtn.rightMargin = 4;
		this.okBtn.setPadding(0,resizeVal,0,(int)(1f*MistingAppGlobal.AppLogoWidth / 4d));
		this.okBtn.setLayoutParams(lpOkBtn);
	}
	
	/**
	 * Joins two zero-padded fields with a colon, so (9, 5) gives "09:05".
	 */
	public String getTimeBtnText(int hour,int min)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(timeFormat.format(hour));
		sb.append(":");
		sb.append(timeFormat.format(min));
		
		return sb.toString();
	}
	
	/**
	 * Reads fixed positions: characters 0-1 are the hour and 3-4 the minute, so "09:05" gives {9,
	 * 5}. Null or shorter text leaves the missing fields at 0, and non-digits there throw
	 * NumberFormatException.
	 */
	public int[] getTimeBtnHourAndMin(String btnTextString)
	{
		int[] da = new int[2];
		if (btnTextString==null) return da;
		
		if (btnTextString.length()>=2)
		{
			da[0] = Integer.valueOf((String) btnTextString.subSequence(0, 2));
		}
		if (btnTextString.length()>=5)
		{
			da[1] = Integer.valueOf(btnTextString.substring(3, 5));
		}
		return da;
	}
	
	/**
	 * Finds the row of lastTimeBtn by looking first in the from list and then in the to list. It
	 * writes the picked time into that row's CustomizedTime, moves the other end so the end is
	 * strictly after the start, then updates both buttons and stores the record.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		
		logger.debug("time picked " + view.getContext().toString());
		if (lastTimeBtn != null)
		{
			
			boolean bSetFrom = false;
			
			int idx = this.getCustomizedFromBtnIdx(lastTimeBtn);
			
			if (idx<0)
			{
				idx = this.getCustomizedToBtnIdx(lastTimeBtn);
			}
			else
			{
				bSetFrom = true;
			}
			if (idx>=0)
			{
				CustomizedTime da = custSetData.getCustomziedTime(idx);
				
				// A row with no stored time starts from a new CustomizedTime's default values.
				if (da == null) da = new CustomizedTime();
				int fromTimeMinute=0,toTimeMinute=0;
				int timeMax = Max_ToTimeInMin;
				if (bSetFrom)
				{
					da.setFromHour(hourOfDay);
					da.setFromMin(minute);
					
					fromTimeMinute = da.getFromHour()*60+da.getFromMin();
					toTimeMinute = da.getToHour()*60+da.getToMin();
					
					// a start at the last minute of the day leaves room for one minute
					if (fromTimeMinute==timeMax)
					{
						fromTimeMinute--;
						toTimeMinute = timeMax;
					}
					
					// Example: picking a start of 10:00 when the end is 09:30 gives 600 and 570,
					// so the end becomes 601, which is 10:01.
					if (toTimeMinute<=fromTimeMinute)
					{
						toTimeMinute = fromTimeMinute+1;
					}
				}
				else
				{
					da.setToHour(hourOfDay);
					da.setToMin(minute);
					
					fromTimeMinute = da.getFromHour()*60+da.getFromMin();
					toTimeMinute = da.getToHour()*60+da.getToMin();
					
					// an end at midnight becomes 00:00 - 00:01
					if (toTimeMinute==0)
					{
						fromTimeMinute = 0;
						toTimeMinute = 1;
					}
					
					// Example: picking an end of 08:00 when the start is 09:00 gives 480 against
					// 540, so the start becomes 479, which is 07:59.
					if (toTimeMinute<=fromTimeMinute)
					{
						fromTimeMinute = toTimeMinute-1;
					}
				}
				
				// Turns the minute counts back into hour and minute, so 601 becomes 10:01.
				da.setFromHour(fromTimeMinute/60);
				da.setFromMin(fromTimeMinute%60);
				
				da.setToHour(toTimeMinute/60);
				da.setToMin(toTimeMinute%60);
				
				synchronized (this.batchUIObjectsLock)
				{
					this.timeFromBtns.get(idx).setText(this.getTimeBtnText(da.getFromHour(), da.getFromMin()));
					this.timeToBtns.get(idx).setText(this.getTimeBtnText(da.getToHour(), da.getToMin()));

				}
				
				custSetData.setCustomizedTime(da);
			}
		}
		
		
	}
	
	/**
	 * Compares by identity and returns -1 for any other button; timeFromBtns must be non-null
	 * here.
	 */
	protected int getCustomizedFromBtnIdx(Button btn)
	{
		synchronized (this.batchUIObjectsLock)
		{
			for (int i=0;i<this.timeFromBtns.size();++i)
			{
				if (btn == this.timeFromBtns.get(i))return i;
			}
		}
		
		return -1;
	}
	
	protected int getCustomizedToBtnIdx(Button btn)
	{
		synchronized (this.batchUIObjectsLock)
		{
			for (int i=0;i<this.timeToBtns.size();++i)
			{
				if (btn == this.timeToBtns.get(i))return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Only timeSwitches is bounds-checked, so the other three lists must be at least as long.
	 */
	protected void batchEnableTimeCfgViews(int idx,boolean to)
	{
		synchronized (this.batchUIObjectsLock)
		{
			if (idx<this.timeSwitches.size())
			{
				this.timeToBtns.get(idx).setEnabled(to);
				this.timeFromBtns.get(idx).setEnabled(to);
				this.timeTextViews.get(idx).setEnabled(to);
			}
		}
	}
	
	/**
	 * Empty in this class; onFreqCheckedChanged calls it with the new switch state.
	 */
	protected void batEnableFreqUIs(boolean enable){}
	
	protected void onOneFreqCheckedChanged(CompoundButton cb,boolean b){}
	
	/**
	 * The day toggles keep their listener, so each setChecked that changes a state runs
	 * onCheckedChanged, which writes the same value back to custSetData.
	 */
	protected void syncDataToUI()
	{
		logger.info("customized data:" + custSetData);
		
		if (this.custSetData == null)
		{
			return;
		}
		
		for (int i=0;i<dateBtns.length;++i)
		{
			dateBtns[i].setChecked(this.custSetData.isWeekDayOn(i));
		}
	
		// With the listeners removed, restoring these switches does not run onTimeCheckedChanged
		// or onFreqCheckedChanged, which would enable or disable rows and write the flags back.
		this.timeSetOnBtn.setOnCheckedChangeListener(null);
		this.freqSetOnBtn.setOnCheckedChangeListener(null);
		
		
		this.timeSetOnBtn.setChecked(custSetData.isTimeCustomaizable());
		this.freqSetOnBtn.setChecked(custSetData.isFreqCustomizable());
		
		this.timeSetOnBtn.setOnCheckedChangeListener(this);
		this.freqSetOnBtn.setOnCheckedChangeListener(this);
	}
	
	
	/**
	 * Empty in this class; both timeSwitchChecked and timeSwitchUnChedked call it for each row
	 * inside the lock, passing that row's switch state.
	 */
	protected void batchSetEnableOnTimeSetInSyncUILock(boolean bEnableUI,int idx,boolean oriEnableVal){}
	
	/**
	 * Enables every row switch again and sets each row's buttons and label to match that row's own
	 * switch. There is no null check, so the lists must exist before the master switch is turned
	 * on.
	 */
	protected void timeSwitchChecked()
	{
		synchronized (this.batchUIObjectsLock)
		{
			for (int i=0;i<this.timeSwitches.size();++i)
			{
				boolean bEnabled =this.timeSwitches.get(i).isChecked();
				this.timeSwitches.get(i).setEnabled(true);
				this.timeFromBtns.get(i).setEnabled(bEnabled);
				this.timeToBtns.get(i).setEnabled(bEnabled);
				this.timeTextViews.get(i).setEnabled(bEnabled);
				
				
				batchSetEnableOnTimeSetInSyncUILock(true,i,bEnabled);
			}
		}
	}
	
	/**
	 * Disables every row control, including its switch, but leaves the checked states alone, so
	 * timeSwitchChecked can restore each row later.
	 */
	protected void timeSwitchUnChedked()
	{
		synchronized (this.batchUIObjectsLock)
		{
			
			if (this.timeFromBtns == null) return;
			for (int i=0;i<this.timeFromBtns.size();++i)
			{				
				CompoundButton cb = this.timeSwitches.get(i);
				Button etFrom = this.timeFromBtns.get(i);
				Button etTo = this.timeToBtns.get(i);
				TextView labelTV = this.timeTextViews.get(i);
				
				batchSetEnableOnTimeSetInSyncUILock(false,i,cb.isChecked());
				
				etFrom.setEnabled(false);
				etTo.setEnabled(false);
				labelTV.setEnabled(false);
				cb.setEnabled(false);
			}
		}
	}
	
	
	/**
	 * Creates and stores a CustomizedTime with sequence number idx when the row has none, then
	 * sets its enabled flag.
	 */
	protected void onOneTimeCheckedChanged(CompoundButton cb,boolean b,int idx)
	{
		logger.debug("timeSet idx:" + idx);
		
		
		batchEnableTimeCfgViews(idx, b);
		
		CustomizedTime ctd = this.custSetData.getCustomziedTime(idx);
		if (ctd == null)
		{
			ctd = new CustomizedTime();
			ctd.setSeqNum(idx);
			custSetData.setCustomizedTime(ctd);
		}
		ctd.setEnabled(b);
	}
	
	protected void onFreqCheckedChanged(CompoundButton cb,boolean b)
	{
		batEnableFreqUIs(b);
		custSetData.setFreqCustomizable(b);
	}
	
	protected void onTimeCheckedChanged(CompoundButton cb,boolean b)
	{
		
		if (b)
		{
			this.timeSwitchChecked();
		}
		else
		{
			this.timeSwitchUnChedked();
		}
		
		custSetData.setTimeCustomizable(b);
	}
	
	/**
	 * Tests in this order: the frequency switch, the time switch, the weekday toggles by id, then
	 * the row switches by identity. Any other button is ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton cb, boolean b)
	{
		logger.debug("checked : " + cb + "," + b);
		if (cb.getId() == R.id.freqSetOnBtn)
		{
			this.onFreqCheckedChanged(cb, b);
		}
		
		else if (cb.getId() == R.id.timeSetOnBtn)
		{
			this.onTimeCheckedChanged(cb, b);
		}
		else
		{
			int weekBtnIdx = this.getWeekDayBtnIdxById(cb.getId());
			
			if (weekBtnIdx>=0)
			{
				logger.debug("week checked idx:" + weekBtnIdx);
				custSetData.setWeekDayStatus(weekBtnIdx, b);
			}
			else
			{
				int idx = this.getTimeSwitchIdx(cb);
				if (idx>=0)
				{
					this.onOneTimeCheckedChanged(cb, b, idx);
				}
			}
			
		}
		
	}
	
	protected int getWeekDayBtnIdxById(int id)
	{
		for (int i=0;i<dateBtns.length;++i)
		{
			if (this.dateBtns[i].getId() == id)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Shows the save prompt in place of the default finish and returns true, so the key press goes
	 * no further.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			new SaveConfirmDialog(this).show();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * The edited data goes under "SetDataBack" on the same Intent object that setResult receives.
	 * setResult is called only when okLike is true.
	 */
	protected void backToMain(boolean okLike)
	{
		Intent intent = new Intent(this, FunctionListActivity.class);
		if (okLike)
		{
			this.setResult(RESULT_OK, intent);
		}
		intent.putExtra("SetDataBack", this.custSetData);
		
		this.finish();
	}

	/**
	 * Back opens the save prompt, OK returns with RESULT_OK, and a time button opens a 24-hour
	 * picker.
	 */
	@Override
	public void onClick(View btn)
	{
		logger.debug("button click" + btn.toString());
		if (btn.getId() == R.id.backBtn)
		{
			new SaveConfirmDialog(this).show();
		}
		
		if (btn.getId() == R.id.okBtn)
		{
			backToMain(true);
		}
		
		else if (this.isTimeBtnId(btn ))
		{
			int hour=0,min=0;
			Button timeBtn = (Button) btn;
			CharSequence t = timeBtn.getText();
			// Only text of exactly five characters, such as "09:05", sets the picker's starting
			// time; otherwise it starts at 00:00.
			if (t.length() == 5)
			{
				hour = Integer.parseInt(t.subSequence(0, 2).toString());
				min = Integer.parseInt(t.subSequence(3, 5).toString());
			}
			this.lastTPDialog = new TimePickerDialog(btn.getContext(), this, hour, min, true);
			this.lastTPDialog.setCanceledOnTouchOutside(true);
			logger.debug("button click" + lastTPDialog.toString());
			lastTPDialog.show();
			logger.error("button click" + lastTPDialog.getActionBar());
			logger.error("button click" + lastTPDialog.getListView());
			// onTimeSet reads this when the user confirms, so it must point at the button that
			// opened the picker.
			this.lastTimeBtn = (Button) btn;
		}
	}
	
	protected int getTimeSwitchIdx(CompoundButton idBtn)
	{
		
		synchronized(this.batchUIObjectsLock)
		{
			if (this.timeSwitches == null) return -1;
			
			for (int i=0;i<this.timeSwitches.size();++i)
			{
				if (idBtn == timeSwitches.get(i))
				{
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Identity search across both the from list and the to list; it returns false before the lists
	 * exist.
	 */
	protected boolean isTimeBtnId(View view) 
	{
		synchronized (this.batchUIObjectsLock)
		{	
			if (this.timeFromBtns == null) return false;
			
			for (int i=0;i<this.timeFromBtns.size();++i)
			{
				if (timeFromBtns.get(i) == view) return true;
			}
			
			for (int i=0;i<this.timeToBtns.size();++i)
			{
				if (timeToBtns.get(i) == view) return true;
			}
		}
		
		return false;
	}

	@Override
	public void onCfgSelected(Dialog cfgDialog, Properties result)
	{
		backToMain(true);
	}
	
	@Override
	public void onCfgCanceled(Dialog cfgDialog)
	{
		backToMain(false);
	}
}
