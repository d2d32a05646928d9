/*
 * Builds the advanced customization screen on top of the base customization activity: a scrollable
 * list of at most ten rows, each pairing a from/to time range and its switch with work and pause
 * second fields and a frequency switch. syncDataToUI walks the stored CustomizedTime and
 * CustomizedFreq entries by index, creating or reusing one row per index, and synchOneDataToUI
 * copies each entry into its row and decides which controls are enabled from the row switches and
 * the two global switches. Each row's time controls go into the base class's shared lists under
 * batchUIObjectsLock, and the activity itself handles their clicks and checks. The add and remove
 * buttons append or drop the last row, and backToMain commits any focused field and trims stored
 * entries beyond the shown rows before leaving.
 */
package com.welretro.mistingapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welretro.mistingapp2.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdvancedCustomizationActivity extends CustomizationActivity {
	/**
	 * One logger shared by every instance, set once by the static block below.
	 */
	public static Logger logger;
	/**
	 * Upper bound on rows: newCustomizedTimeFreqUI returns null once this many exist, and every
	 * per-row list is sized to it.
	 */
	public static final int MaxCustomizationSetSize=10;
	protected TextView timeSetOnTextView, freqSetOnTextView;
	protected LinearLayout layInScrollView;
	protected Button addBtn, removeBtn;
	protected ScrollView sView;
	/**
	 * Row count kept equal to cSetUIS.size(), since newCustomizedTimeFreqUI and
	 * removeCustomizedTimeFreqUI change both together; it is also the index the next row and its
	 * stored data will use.
	 */
	protected int listCustomizationSize = 0;
	/**
	 * A nineteenth of the screen width, e.g. 1080 px wide gives 56.
	 */
	protected int widthUnit = 0;
	/**
	 * Scroll offsets saved in onClick just before a click is passed on to the base class.
	 */
	protected int lastScrollX=0, lastScrollY=0;
	
	protected ArrayList<CustomizationTimeFreqUI> cSetUIS = new ArrayList<CustomizationTimeFreqUI>(MaxCustomizationSetSize);

	static {
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(AdvancedCustomizationActivity.class);
	}

	/**
	 * The base-class lists of time controls start empty here and are filled and emptied one row at
	 * a time by batchUIAdd and batchUIRemove.
	 */
	public AdvancedCustomizationActivity() {
		timeFromBtns = new ArrayList<Button>(MaxCustomizationSetSize);
		timeToBtns = new ArrayList<Button>(MaxCustomizationSetSize);
		timeTextViews = new ArrayList<TextView>(MaxCustomizationSetSize);
		timeSwitches = new ArrayList<CompoundButton>(MaxCustomizationSetSize);
	}

	/**
	 * One list row: a from/to time pair with its switch on the left half, and the work and pause
	 * second fields with the frequency switch on the right half, both halves sharing the width by
	 * weight 1. seqNum is the index of the stored entry the row edits.
	 */
	protected class CustomizationTimeFreqUI extends LinearLayout implements android.view.View.OnFocusChangeListener{
		LinearLayout toWorkLay, toPauseLay;
		Button fromTimeBtn;
		TextView slashView;
		Button toTimeBtn;
		ToggleButton timeCSwitch, freqCSwitch;
		EditText toWorkText, toPauseText;
		int seqNum=0;
		public CustomizationTimeFreqUI(Context context, int _seqNum) {
			super(context);
			seqNum=_seqNum;
			// The row height follows the app logo height plus 4 px, the same height given to each
			// half below.
			LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MistingAppGlobal.AppLogoHeight+4); 
		   	lp1.setLayoutDirection(LinearLayout.HORIZONTAL);
		   	lp1.gravity = Gravity.CENTER;
		   	
		   	setLayoutParams(lp1);
		   	
		   	toWorkLay = new LinearLayout(context);
		   	toPauseLay = new LinearLayout(context);
		   	fromTimeBtn = new Button(context);
		   	slashView = new TextView(context);
		   	toTimeBtn = new Button(context);
		   	timeCSwitch = new ToggleButton(context);
		   	toWorkText = new EditText(context);
		   	toPauseText = new EditText(context);
		   	freqCSwitch = new ToggleButton(context);

		   	//remove all text lable
		   	timeCSwitch.setText(" ");
		   	timeCSwitch.setTextOn(" ");
		   	timeCSwitch.setTextOff(" ");
		   	freqCSwitch.setText(" ");
		   	freqCSwitch.setTextOn(" ");
		   	freqCSwitch.setTextOff(" ");

		   	fromTimeBtn.setText("00:00");
		   	toTimeBtn.setText("00:00");
		   	slashView.setText("~");
		   	// Five spaces fill the field width before any value is set; the watchers are not
		   	// attached yet, so this text is not clamped here.
		   	toWorkText.setText("     ");
		   	toPauseText.setText("     ");
		   	toWorkText.setInputType(InputType.TYPE_CLASS_NUMBER);
		   	toPauseText.setInputType(InputType.TYPE_CLASS_NUMBER);
	   		InputFilter[] filterArray = new InputFilter[1];
	   		// Caps the fields at five digits (at most 99999), and the watchers below bring
	   		// anything above the maximum back down to 84600.
	   		filterArray[0] = new InputFilter.LengthFilter(5);
	   		toWorkText.setFilters(filterArray);
	   		toPauseText.setFilters(filterArray);
		   		
			fromTimeBtn.setTextAppearance(context, android.R.style.TextAppearance_Small);
			fromTimeBtn.setAlpha(0.8f);
			fromTimeBtn.setBackgroundResource(R.drawable.enabled_base_with_bg);
	   		slashView.setTextAppearance(context, android.R.style.TextAppearance_Small);
			toTimeBtn.setTextAppearance(context, android.R.style.TextAppearance_Small);
			toTimeBtn.setBackgroundResource(R.drawable.enabled_base_with_bg);
			toTimeBtn.setAlpha(0.8f);
	   		timeCSwitch.setTextAppearance(context, android.R.style.TextAppearance_Small);
	   		toWorkText.setTextAppearance(context, android.R.style.TextAppearance_Small);
	   		toWorkText.setBackgroundResource(R.drawable.enabled_base_with_bg);
	   		freqCSwitch.setTextAppearance(context, android.R.style.TextAppearance_Small);
	   		toPauseText.setTextAppearance(context, android.R.style.TextAppearance_Small);
	   		toPauseText.setBackgroundResource(R.drawable.enabled_base_with_bg);
		   	
			
		   	LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,MistingAppGlobal.AppLogoHeight+4);
		   	lpa.setLayoutDirection(LinearLayout.HORIZONTAL);
		   	lpa.gravity = Gravity.CENTER; 
			lpa.weight = 1;
			toWorkLay.setLayoutParams(lpa);
		   	  
			LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,MistingAppGlobal.AppLogoHeight+4);
		   	lpb.setLayoutDirection(LinearLayout.HORIZONTAL);
		   	lpb.gravity = Gravity.CENTER; 
			lpb.weight = 1;
			toPauseLay.setLayoutParams(lpb);
		   
			toPauseLay.setPadding(10, 0, 0, 0);

			setBackgroundResource(R.drawable.c_bg_hdiv);
			timeCSwitch.setBackgroundResource(R.drawable.cb);
			freqCSwitch.setBackgroundResource(R.drawable.cb);

	   		// Each switch is two thirds of the logo size, e.g. a 60 by 45 logo gives 40 by 30.
	   		LinearLayout.LayoutParams LP_switch = new LinearLayout.LayoutParams(
	   				MistingAppGlobal.AppLogoWidth * 2 / 3,
	   				MistingAppGlobal.AppLogoHeight * 2 / 3);
	   		LP_switch.bottomMargin=2;
	   		LP_switch.topMargin=2;
	   		LP_switch.leftMargin=2;
	   		LP_switch.rightMargin=2;
	   		LP_switch.gravity = Gravity.CENTER;
	   		timeCSwitch.setLayoutParams(LP_switch);
	   		freqCSwitch.setLayoutParams(LP_switch);
	   		
			LinearLayout.LayoutParams LP_TextBtn = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	   		LP_TextBtn.bottomMargin=2;
	   		LP_TextBtn.topMargin=2;
	   		LP_TextBtn.leftMargin=2;
	   		LP_TextBtn.rightMargin=2;
	   		LP_TextBtn.gravity = Gravity.CENTER;
	   		
			fromTimeBtn.setLayoutParams(LP_TextBtn);			
	   		slashView.setLayoutParams(LP_TextBtn);
	   		toTimeBtn.setLayoutParams(LP_TextBtn);
	   		
	   		// Work and pause fields are 13/8 of the logo width, e.g. 97 px for a 60 px logo.
	   		LinearLayout.LayoutParams LP_TextBtnWorkEdit = new LinearLayout.LayoutParams(MistingAppGlobal.AppLogoWidth * 13 / 8, LayoutParams.WRAP_CONTENT);
	   		LP_TextBtnWorkEdit.bottomMargin=2;
	   		LP_TextBtnWorkEdit.topMargin=2;
	   		LP_TextBtnWorkEdit.leftMargin=5;
	   		LP_TextBtnWorkEdit.rightMargin=5;
	   		LP_TextBtnWorkEdit.gravity = Gravity.CENTER;
	   		
	   		toWorkText.setLayoutParams(LP_TextBtnWorkEdit);
	   		toPauseText.setLayoutParams(LP_TextBtnWorkEdit);

			fromTimeBtn.setPadding(2, 2, 2, 2);
			toTimeBtn.setPadding(2, 2, 2, 2);
			timeCSwitch.setPadding(2, 2, 2, 2);
			toWorkText.setPadding(0, 2, 0, 2);
			toPauseText.setPadding(0, 2, 0, 2);
			freqCSwitch.setPadding(2, 2, 2, 2);
	   		
		   	toWorkLay.addView(fromTimeBtn);
		   	
		   	toWorkLay.addView(toTimeBtn);
		   	toWorkLay.addView(timeCSwitch);
		   
		   	toPauseLay.addView(toWorkText);
		   	toPauseLay.addView(toPauseText);
		   	toPauseLay.addView(freqCSwitch);
		   	addView(toWorkLay);
		   	addView(toPauseLay);
		   	// Time buttons and the second fields start disabled; synchOneDataToUI enables them
		   	// once the row and global switch states are known.
		   	fromTimeBtn.setEnabled(false);
		   	toTimeBtn.setEnabled(false);
		   	toWorkText.setEnabled(false);
		   	toPauseText.setEnabled(false);
		   	
		   	// Clicks and checks go to the activity, which tells a frequency switch apart with
		   	// getFreqSWRow and passes everything else to the base class.
		   	fromTimeBtn.setOnClickListener(AdvancedCustomizationActivity.this);
		   	toTimeBtn.setOnClickListener(AdvancedCustomizationActivity.this);
		   	timeCSwitch.setOnCheckedChangeListener(AdvancedCustomizationActivity.this);
		   	freqCSwitch.setOnCheckedChangeListener(AdvancedCustomizationActivity.this);
		   	// The row itself watches focus so a field's value is clamped and stored the moment the
		   	// field is left.
		   	toWorkText.setOnFocusChangeListener(this);
		   	toPauseText.setOnFocusChangeListener(this);

	   		toWorkText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// A text that does not parse, such as the initial spaces, leaves v at 0 and so
					// is treated as below the minimum.
					if(s!=null && s.length()>0){
						int v=0;
						try{
							v = Integer.parseInt(s.toString());
						}catch(NumberFormatException ne){
							//nop
						}
						// clamp work time to 3..84600, the lower bound once the field is left
						if(v<Min_ToWorkSec && !toWorkText.hasFocus()){
							// While the field is focused a small value is kept, so typing "12" can
							// pass through "1"; setText here runs this watcher again with the new
							// text.
							toWorkText.setText("3");
						}
						if(v>Max_ToWorkSec){
							toWorkText.setText("84600");
						}
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(start>1){
						try{
							Integer.parseInt(s.toString());
						}catch(NumberFormatException ne){
							//nop
						}
					}
				}
			});
	   		toPauseText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					if(s!=null && s.length()>0){
						int v=0;
						try{
							v = Integer.parseInt(s.toString());
						}catch(NumberFormatException ne){
							//nop
						}
						// clamp pause time to 5..84600, the lower bound once the field is left
						if(v<Min_ToPauseSec && !toPauseText.hasFocus()){
							toPauseText.setText("5");
						}
						if(v>Max_ToPauseSec){
							toPauseText.setText("84600");
						}
					}	
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if(start>1){
						try{
							Integer.parseInt(s.toString());
						}catch(NumberFormatException ne){
							//nop
						}

					}
				}
			});
		   	
		   	try{
				Log.e("loading res...", "");	
				// Any failure here is only logged, and the row keeps the default text colors.
				ColorStateList colors=this.getResources().getColorStateList(R.drawable.enabled_base_txt);
			   	fromTimeBtn.setTextColor(colors);
			   	slashView.setTextColor(colors);
			   	toTimeBtn.setTextColor(colors);
			   	timeCSwitch.setTextColor(colors);
			   	toWorkText.setTextColor(colors);
			   	toPauseText.setTextColor(colors);
			   	freqCSwitch.setTextColor(colors);
			   	
		   	}catch(Exception e){
		   		 Log.e("e ", "got e1:", e);
		   	}
		}

		@Override
	    public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus==false){
				// Setting the text again lets the watcher apply the lower bound, an empty field
				// counting as 0.
				EditText et = (EditText) v;
				et.setText(et.length()==0 ? "0" : et.getText().toString());
				// Example: leaving an empty work field turns it into "0", the watcher replaces
				// that with "3", and 3 is what reaches setWorkTime. Nothing is stored when there
				// is no CustomizedFreq for this row yet; onCheckedChanged creates one when the
				// row's frequency switch is toggled.
				MistingDevInfo.CustomizedFreq cf = custSetData.getCustomizedFreq(seqNum);
				if(cf!=null){
					if((this.toWorkText == v)){
						cf.setWorkTime(Integer.valueOf(et.getText().toString()));
					}else{
						cf.setPauseTime(Integer.valueOf(et.getText().toString()));
					}
				}
			}
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Example: a display 1080 px wide gives 1080 / 19 = 56.
		widthUnit = metrics.widthPixels / 19;
		setContentView(R.layout.advcust_layout);
		// Runs right after setContentView and before any of the layout's views below are looked
		// up.
		afterContentViewSet();
		timeSetOnTextView = (TextView) findViewById(R.id.timeSetOnTextView);
		freqSetOnTextView = (TextView) findViewById(R.id.freqSetOnTextView);
		LinearLayout addSubBtnLay = (LinearLayout) findViewById(R.id.addSubBtnLay);
		LinearLayout dateRowBtn = (LinearLayout) findViewById(R.id.tableRow11);
		sView = (ScrollView) findViewById(R.id.scrollView1);
		layInScrollView = (LinearLayout) findViewById(R.id.layInScrollView);
		addBtn = (Button) findViewById(R.id.addBtn);
		removeBtn = (Button) findViewById(R.id.removeBtn);

	   	LinearLayout.LayoutParams fnc_btn_layParams = new LinearLayout.LayoutParams(Math.round((MistingAppGlobal.AppLogoWidth + 4)),MistingAppGlobal.AppLogoHeight+4);
	   	
	   	addBtn.setLayoutParams(fnc_btn_layParams);
	   	removeBtn.setLayoutParams(fnc_btn_layParams);
	   	
		// Shrinks each button's background drawable by 4 px on every side, e.g. bounds 0,0,100,100
		// become 4,4,96,96.
		Rect addRect = addBtn.getBackground().getBounds();
		Rect removeRect = removeBtn.getBackground().getBounds();
		addBtn.getBackground().setBounds(addRect.left+4, addRect.top+4, addRect.right-4, addRect.bottom-4);
		removeBtn.getBackground().setBounds(removeRect.left+4, removeRect.top+4, removeRect.right-4, removeRect.bottom-4);

        LinearLayout.LayoutParams dateRow_layParams = new LinearLayout.LayoutParams(Math.round(wBtnPercent*metrics.widthPixels),LinearLayout.LayoutParams.WRAP_CONTENT);
        dateRowBtn.setLayoutParams(dateRow_layParams);

        LinearLayout.LayoutParams btnRow_layParams = new LinearLayout.LayoutParams(Math.round(wBtnPercent*metrics.widthPixels),MistingAppGlobal.AppLogoHeight+8);
        addSubBtnLay.setLayoutParams(btnRow_layParams);

        LinearLayout switchsLay = (LinearLayout) findViewById(R.id.switchsLay);
        LinearLayout.LayoutParams switchsLayParams = new LinearLayout.LayoutParams(Math.round(wBtnPercent*metrics.widthPixels),Math.round(hBtnPercent*metrics.heightPixels));
        switchsLayParams.gravity = Gravity.CENTER;
        switchsLay.setLayoutParams(switchsLayParams);

       	// The global switch width scales the doubled logo width minus 16 px, e.g. 104 px for a 60
       	// px logo before nSwitch_WP is applied; the height follows from onNSwitchRatio.
       	nSwitchW = Math.round(nSwitch_WP * (MistingAppGlobal.AppLogoWidth*2 - 16));
       	nSwitchH = Math.round(nSwitchW/onNSwitchRatio);
        LinearLayout.LayoutParams nSwitch_layParams = new LinearLayout.LayoutParams(nSwitchW,nSwitchH);
        nSwitch_layParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        timeSetOnBtn.setLayoutParams(nSwitch_layParams);
        freqSetOnBtn.setLayoutParams(nSwitch_layParams);

		// Builds the rows from the stored data before the add and remove buttons start handling
		// clicks.
		syncDataToUI();

		addBtn.setOnClickListener(this);
		removeBtn.setOnClickListener(this);
		
	}
	
	/**
	 * Returns at once on a null row, which happens when the add button is pressed after the
	 * maximum is reached. Missing ct or cf count as disabled and as zero times.
	 */
	protected void synchOneDataToUI(CustomizationTimeFreqUI ui, final MistingDevInfo.CustomizedTime ct, final MistingDevInfo.CustomizedFreq cf){
		if(ui==null){
			return;
		}
		boolean cts,cfs;	
		if(ct==null){
			cts = false;
		}else{
			cts = ct.isEnabled();
		}
		if(cf==null){
			cfs=false;
		}else{
			cfs = cf.isEnabled();
		}
		logger.debug("current ui size:"+listCustomizationSize+",ct:"+ct+",cf:"+cf);
		ui.timeCSwitch.setChecked(cts);
		// A frequency entry shows as checked only when its time entry is enabled as well.
		ui.freqCSwitch.setChecked(cfs&&cts);
		boolean tse = false;
		boolean fse = false;
		// Time controls need the row time switch and the global time switch; the frequency
		// controls need both of those plus the global frequency switch.
		if(ui.timeCSwitch.isChecked() && timeSetOnBtn.isChecked()){
			tse = true;
		}
		if(freqSetOnBtn.isChecked() && ui.timeCSwitch.isChecked() && timeSetOnBtn.isChecked()){
			fse = true;
		}
		ui.fromTimeBtn.setEnabled(tse);
		ui.toTimeBtn.setEnabled(tse);
		ui.slashView.setEnabled(tse);
		ui.timeCSwitch.setEnabled(timeSetOnBtn.isChecked());
		
		ui.toWorkText.setEnabled(fse);
		ui.toPauseText.setEnabled(fse);
		ui.freqCSwitch.setEnabled(fse);
		
		int fH=0,fM=0,tH=0,tM=0,pT=0,wT=0;
		if(ct!=null){
			fH = ct.getFromHour();
			fM = ct.getFromMin();
			tH = ct.getToHour();
			tM = ct.getToMin();
		}
		if(cf!=null){
			pT = cf.getPauseTime();
			wT = cf.getWorkTime();
		}
		ui.fromTimeBtn.setText(getTimeBtnText(fH,fM));
		ui.toTimeBtn.setText(getTimeBtnText(tH,tM));
		
		// With no cf this writes "0", which is below the minimum in unfocused fields, so the
		// watchers replace it with "5" and "3".
		ui.toPauseText.setText(String.valueOf(pT));
		ui.toWorkText.setText(String.valueOf(wT));
	}
	
	@Override
	protected void syncDataToUI() {
		super.syncDataToUI();
		int ctSize = custSetData.getCustomizationTimeSize();
		int cfSize = custSetData.getCustomizationFreqSize();
		// Example: 3 time entries and 5 frequency entries give 5 rows, and rows 3 and 4 get a null
		// ct. Rows already past maxSize are left in place.
		int maxSize = Math.max(ctSize, cfSize);
		// The global frequency switch can be used only when the stored data says time
		// customization is on.
		freqSetOnBtn.setEnabled(custSetData.isTimeCustomaizable());
		MistingDevInfo.CustomizedTime ct;
		MistingDevInfo.CustomizedFreq cf;
		logger.debug("customoized data size:cf:"+cfSize+",ct:"+ctSize);
		for(int i=0; i < maxSize; i++){
			ct = custSetData.getCustomziedTime(i);
			cf = custSetData.getCustomizedFreq(i);
			CustomizationTimeFreqUI ui = null;
			logger.info("adv sync to ui ct:"+ct+",cf:"+cf);
			// Existing rows are reused by index; beyond them new rows are created, and at the
			// ten-row limit the remaining entries are skipped.
			if(i>=cSetUIS.size()){
				logger.debug("sync data to ui, creating ui");
				ui = newCustomizedTimeFreqUI();
				if(ui==null){
					logger.debug("new ui is null, max size reached");
					continue;
				}
			}else{
				logger.debug("sync data to ui, ui exist to getting");
				ui = cSetUIS.get(i);
			}
			synchOneDataToUI(ui,ct ,cf);
		}
	}
	

	
	/**
	 * Only the row's time controls join the shared lists; its frequency switch and second fields
	 * stay reachable through cSetUIS alone.
	 */
	protected void batchUIAdd(CustomizationTimeFreqUI ui){
		synchronized(batchUIObjectsLock){
			timeSwitches.add(ui.timeCSwitch);
			timeToBtns.add(ui.toTimeBtn);
			timeFromBtns.add(ui.fromTimeBtn);
			timeTextViews.add(ui.slashView);
		}
		return;
		
	}
	
	protected void batchUIRemove(CustomizationTimeFreqUI ui){
		synchronized(batchUIObjectsLock){
			timeSwitches.remove(ui.timeCSwitch);
			timeToBtns.remove(ui.toTimeBtn);
			timeFromBtns.remove(ui.fromTimeBtn);
			timeTextViews.remove(ui.slashView);
			// Detaching the listeners keeps a removed row's buttons and switches from calling back
			// into the activity.
			ui.timeCSwitch.setOnCheckedChangeListener(null);
			ui.freqCSwitch.setOnCheckedChangeListener(null);
			ui.fromTimeBtn.setOnClickListener(null);
			ui.toTimeBtn.setOnClickListener(null);
		}
		return;
		
	}
	
	protected CustomizationTimeFreqUI newCustomizedTimeFreqUI(){
		if(listCustomizationSize>=MaxCustomizationSetSize){
			return null;
		}	
		// seqNum is the current row count, so while rows are only appended and removed at the end
		// it equals the row's index in cSetUIS.
		CustomizationTimeFreqUI tf = new CustomizationTimeFreqUI(sView.getContext(), listCustomizationSize);
		// Inserting at the row count puts the row after the existing rows and ahead of any other
		// children of layInScrollView.
		layInScrollView.addView(tf, listCustomizationSize);
		cSetUIS.add(tf);
		batchUIAdd(tf);
		listCustomizationSize++;
		return tf;
	}
	
	/**
	 * Drops the last row only; its stored data remains until backToMain trims entries past the row
	 * count. Returns null when there are no rows.
	 */
	protected CustomizationTimeFreqUI removeCustomizedTimeFreqUI(){
		if(cSetUIS.size()<1){
			return null;
		}
		CustomizationTimeFreqUI ui = cSetUIS.remove(cSetUIS.size()-1);
		layInScrollView.removeView(ui);
		batchUIRemove(ui);
		listCustomizationSize--;
		return ui;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.guidBtn){
			Intent helpPage = new Intent(this,HelpActivity.class);
			helpPage.putExtra("HelpType", HelpActivity.HelpType_Advanced);
			startActivity(helpPage);
		} else if(v.getId()==R.id.addBtn){
			// Reads the entries for the index the new row is about to take, so a row re-added
			// after removal shows the data still stored for it.
			MistingDevInfo.CustomizedTime ct = custSetData.getCustomziedTime(listCustomizationSize);
			MistingDevInfo.CustomizedFreq cf = custSetData.getCustomizedFreq(listCustomizationSize);
			CustomizationTimeFreqUI ui = newCustomizedTimeFreqUI();
			synchOneDataToUI(ui, ct, cf);
			// Posted so the scroll happens after the new row has been laid out and the list can
			// reach its bottom.
			sView.post(new Runnable() {
				    public void run() {
				    	sView.fullScroll(ScrollView.FOCUS_DOWN);
				    }
			});
		}else if(v.getId()==R.id.removeBtn){
			removeCustomizedTimeFreqUI();
		}else{
    		lastScrollX=sView.getScrollX();
    		lastScrollY=sView.getScrollY();
			super.onClick(v);
		}
		
	}
	
	@Override
	protected void batEnableFreqUIs(boolean enable){
		synchronized(batchUIObjectsLock){
			CustomizationTimeFreqUI ui;
			for(int i=0; i<cSetUIS.size(); i++){
				ui = cSetUIS.get(i);
				// A row's frequency switch needs enable, its own time switch and the global time
				// switch; its second fields follow only enable and whether that switch is checked.
				ui.freqCSwitch.setEnabled(enable&&ui.timeCSwitch.isChecked() && timeSetOnBtn.isChecked());
				ui.toPauseText.setEnabled(ui.freqCSwitch.isChecked() && enable);
				ui.toWorkText.setEnabled(ui.freqCSwitch.isChecked() && enable);
			}
		}
	}

	
	@Override
	protected void onOneTimeCheckedChanged(CompoundButton buttonView,
			boolean isChecked, int ckItemSeq) {
		super.onOneTimeCheckedChanged(buttonView, isChecked, ckItemSeq);
		// Expects ckItemSeq to index an existing row; a larger value makes get throw.
		CustomizationTimeFreqUI ui = cSetUIS.get(ckItemSeq);
		ui.freqCSwitch.setEnabled(isChecked && freqSetOnBtn.isChecked());
		ui.toPauseText.setEnabled(isChecked && freqSetOnBtn.isChecked() && ui.freqCSwitch.isChecked());
		ui.toWorkText.setEnabled(isChecked && freqSetOnBtn.isChecked() && ui.freqCSwitch.isChecked());
	}
	
	@Override
	protected void batchSetEnableOnTimeSetInSyncUILock(boolean enabled, int seq, boolean isChecked){
		// A seq with no row is ignored.
		if(seq<cSetUIS.size()){
			CustomizationTimeFreqUI ui = cSetUIS.get(seq);
			ui.freqCSwitch.setEnabled(enabled && isChecked && freqSetOnBtn.isChecked());
			ui.toPauseText.setEnabled(enabled && isChecked && freqSetOnBtn.isChecked() && ui.freqCSwitch.isChecked());
			ui.toWorkText.setEnabled(enabled && isChecked && freqSetOnBtn.isChecked() && ui.freqCSwitch.isChecked());
		}
	}
	
	
	/**
	 * The global frequency switch can be used only while the global time switch is on;
	 * timeSwitchUnChedked below disables it again.
	 */
	@Override
	protected void timeSwitchChecked(){
		super.timeSwitchChecked();
		freqSetOnBtn.setEnabled(true);	
	}
	@Override
	protected void timeSwitchUnChedked(){
		super.timeSwitchUnChedked();
		freqSetOnBtn.setEnabled(false);
	}
	
	/**
	 * Matches by identity against each row's frequency switch and returns null for any other
	 * button.
	 */
	protected CustomizationTimeFreqUI getFreqSWRow(CompoundButton cb){
		synchronized(batchUIObjectsLock){
			for(int i=0;i<cSetUIS.size();i++){
				if(cb==cSetUIS.get(i).freqCSwitch){
					return cSetUIS.get(i);
				}
			}
		}
		return null;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		CustomizationTimeFreqUI ui = getFreqSWRow(buttonView);
		if(ui!=null){
			ui.toPauseText.setEnabled(isChecked);
			ui.toWorkText.setEnabled(isChecked);
			MistingDevInfo.CustomizedFreq cf = custSetData.getCustomizedFreq(ui.seqNum);
			// Toggling a row's frequency switch creates its CustomizedFreq record when missing,
			// tagged with the row's seqNum, so later work and pause edits have a place to be
			// stored.
			if(cf==null){
				 cf = new MistingDevInfo.CustomizedFreq();
				 cf.setSeqNum(ui.seqNum);
				 custSetData.setCustomizedFreq(cf);
			}
			cf.setEnabled(isChecked);
	
		} else{
			super.onCheckedChanged(buttonView, isChecked);
		}
	}
	
	
	@Override
	protected void backToMain(boolean okLike){
		// Moving focus away from a focused field fires onFocusChange on it, so the value last
		// typed is clamped and stored before leaving.
		View v = this.getWindow().getDecorView().findFocus();

		logger.debug("v:"+v);
		if(v instanceof EditText){
			logger.debug("v parent:"+v.getParent()+","+v.getParent().getParent());
			// Expects a focused EditText to be a row's work or pause field: its parent is the
			// row's right half and that half's parent is the row.
			CustomizationTimeFreqUI ui = (CustomizationTimeFreqUI) v.getParent().getParent();
			if(v == ui.toWorkText){
				ui.toPauseText.requestFocus();
			}else{
				ui.toWorkText.requestFocus();
			}
		}
		// drop stored entries beyond the rows shown in the list
		int indexForDeleting = listCustomizationSize;
    	int size = custSetData.getCustomizationTimeSize();
    	for(int i=indexForDeleting; i < size; i++){
			custSetData.removeCustomziedData(i);
    	}	
		super.backToMain(okLike);
	}
}
