/*
 * Builds the simple customization screen, with one work/pause frequency pair chosen from two
 * spinners and four on/off time rows that each have a start and an end button. onCreate sizes the
 * layout from the screen metrics and collects the row views into the inherited lists in row order
 * A to D. It then fills the views from custSetData through syncDataToUI and sets enable states
 * from the two toggle buttons. Spinner choices are written straight back into frequency record 0,
 * while other clicks go to the CustomizationActivity superclass.
 */
package com.welretro.mistingapp;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welretro.mistingapp.MistingDevInfo.CustomizedFreq;
import com.welretro.mistingapp.MistingDevInfo.CustomizedTime;
import com.welretro.mistingapp2.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NimbleCustomizationActivity extends CustomizationActivity implements AdapterView.OnItemSelectedListener,
		MistingAppConstants {
	public static Logger logger;

	protected Spinner toWorkSpin;
	protected Spinner toPauseSpin;
	
	protected ArrayAdapter<CharSequence> toWorkAdapter;
	protected ArrayAdapter<CharSequence> toPauseAdapter;

	static {
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(NimbleCustomizationActivity.class);
	}
	
	public NimbleCustomizationActivity() {
		super();
		// Capacity four matches rows A to D, and index i in every list belongs to the same row.
		timeFromBtns = new ArrayList<Button>(4);
		timeToBtns = new ArrayList<Button>(4);
		timeTextViews = new ArrayList<TextView>(4);
		timeSwitches = new ArrayList<CompoundButton>(4);
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simplecust_layout);
		// timeSetOnBtn and freqSetOnBtn must be non-null from here on, because the sizing below
		// reads and resizes them.
		afterContentViewSet();
		
		LinearLayout btnsLayout = (LinearLayout)this.findViewById(R.id.btnsLayout);
		LinearLayout freqLayout = (LinearLayout)this.findViewById(R.id.freqLayout);
		LinearLayout freqSetRBLay = (LinearLayout)this.findViewById(R.id.freqSetRBLay);
		timeSetRBLay = (LinearLayout)this.findViewById(R.id.timeSetRBLay);

		DisplayMetrics m = new DisplayMetrics();
		Display dp = getWindowManager().getDefaultDisplay();
		dp.getMetrics(m);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				Math.round(wBtnPercent * m.widthPixels),		Math.round(hBtnPercent * m.heightPixels));
		freqLayout.setLayoutParams(params);
		
		params = new LinearLayout.LayoutParams(
				Math.round(wBtnPercent * m.widthPixels),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btnsLayout.setLayoutParams(params);
		
		// sizes are the screen size scaled by the button percentages
		params = new LinearLayout.LayoutParams(Math.round(wBtnPercent * m.widthPixels),Math.round(hBtnPercent * m.heightPixels));
		params.gravity = Gravity.CENTER;
		
		timeSetOnBtn.setLayoutParams(params);
		freqSetOnBtn.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(Math.round(wBtnPercent * m.widthPixels),	Math.round(hBtnPercent * m.heightPixels/3));
		params.gravity = Gravity.CENTER;
		timeSetRBLay.setLayoutParams(params);
		
		// Index 2 of getCompoundDrawables is the right drawable, so the toggle must define one or
		// this line throws; its right edge anchors the bounds below.
		Rect onBtnRect = timeSetOnBtn.getCompoundDrawables()[2].getBounds();

		int iconWidth = MistingAppGlobal.AppLogoWidth;
		// Switch width scales with the logo width, and height follows from the ratio; for example,
		// a 100 px icon with nSwitch_WP 0.5 gives a width of 100, and a ratio of 2 gives a height
		// of 50.
		nSwitchW = Math.round(nSwitch_WP*(2*iconWidth));
		nSwitchH = Math.round(nSwitchW/onNSwitchRatio);
		
		// place the switch drawable at the right edge, vertically centred
		int top = Math.round((timeSetOnBtn.getLayoutParams().height- nSwitchH/2.0f)/2.0f);
		int bottom = Math.round(nSwitchH+top);
		int right =onBtnRect.right-4;
		int left = (onBtnRect.right-nSwitchW);
		timeSetOnBtn.getCompoundDrawables()[2].setBounds(
				left, 
				top,
				right,
				bottom);

		// freqSetOnBtn reuses the bounds measured on timeSetOnBtn, so both toggles place the
		// switch drawable identically.
		freqSetOnBtn.getCompoundDrawables()[2].setBounds(
				left, 
				top,
				right,
				bottom);

		params = new LinearLayout.LayoutParams(
				Math.round(wBtnPercent * m.widthPixels),		Math.round(m.heightPixels * hBtnPercent/3));
		freqSetRBLay.setLayoutParams(params);
		

		// syncDataToUI pairs list index i with time record i, so reordering these adds would show
		// one row's data in another row.
		TextView textView = (TextView)this.findViewById(R.id.seqViewA);
		timeTextViews.add(textView);
		textView = (TextView)this.findViewById(R.id.seqViewB);
		timeTextViews.add(textView);
		textView = (TextView)this.findViewById(R.id.seqViewC);
		timeTextViews.add(textView);
		textView = (TextView)this.findViewById(R.id.seqViewD);
		timeTextViews.add(textView);

		CompoundButton cmpBtn = (CompoundButton)this.findViewById(R.id.timeSwitchA);
		CompoundButton cmpBtn1 = (CompoundButton)this.findViewById(R.id.timeSwitchB);
		CompoundButton cmpBtn2 = (CompoundButton)this.findViewById(R.id.timeSwitchC);
		CompoundButton cmpBtn3 = (CompoundButton)this.findViewById(R.id.timeSwitchD);

		// All four switches share one params object of nSwitchW - 32 by nSwitchH - 12 with 16/8 px
		// margins; a 100 x 50 switch area yields a 68 x 38 switch.
		params = new LinearLayout.LayoutParams(
				Math.round(nSwitchW-(16*2)),		Math.round(nSwitchH-(4*3)));
		params.gravity = Gravity.CENTER;
		params.setMargins(16, 8, 16, 8);
		cmpBtn.setLayoutParams(params);
		cmpBtn1.setLayoutParams(params);
		cmpBtn2.setLayoutParams(params);
		cmpBtn3.setLayoutParams(params);
		
		timeSwitches.add(cmpBtn);
		timeSwitches.add(cmpBtn1);
		timeSwitches.add(cmpBtn2);
		timeSwitches.add(cmpBtn3);
		
		cmpBtn.setOnCheckedChangeListener(this);
		cmpBtn1.setOnCheckedChangeListener(this);
		cmpBtn2.setOnCheckedChangeListener(this);
		cmpBtn3.setOnCheckedChangeListener(this);
		
		// From and to buttons alternate per row, so both lists stay in row order.
		Button btn = (Button)findViewById(R.id.timeBtnA1);
		timeFromBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnA2);
		timeToBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnB1);
		timeFromBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnB2);
		timeToBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnC1);
		timeFromBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnC2);
		timeToBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnD1);
		timeFromBtns.add(btn);
		btn.setOnClickListener(this);
		
		btn = (Button)findViewById(R.id.timeBtnD2);
		timeToBtns.add(btn);
		btn.setOnClickListener(this);
		
		
		toWorkSpin = (Spinner)this.findViewById(R.id.toWorkOpt);
		toPauseSpin = (Spinner)this.findViewById(R.id.toPauseOpt);

		
		// The spinner position is later used directly as an index into WorkTimeInSec and
		// PauseTimeInsec, so the toWorkOpts and toPauseOpts arrays must list options in the same
		// order as those tables.
		toWorkAdapter = ArrayAdapter.createFromResource(this, R.array.toWorkOpts,R.drawable.app_spinner);  
		toWorkAdapter.setDropDownViewResource(R.drawable.app_spinner_downpdown_item);
		toWorkSpin.setAdapter(toWorkAdapter);
		toWorkSpin.setOnItemSelectedListener(this);
				
		toPauseAdapter = ArrayAdapter.createFromResource(this, R.array.toPauseOpts,R.drawable.app_spinner);  
		toPauseAdapter.setDropDownViewResource(R.drawable.app_spinner_downpdown_item);
		toPauseSpin.setAdapter(toPauseAdapter);
		toPauseSpin.setOnItemSelectedListener(this);
		
		// Data is synced first, so the restored checked state of the toggles decides whether the
		// frequency widgets are enabled and which time-row handler runs.
		syncDataToUI();		
		batEnableFreqUIs(freqSetOnBtn.isChecked());
		if(timeSetOnBtn.isChecked()){
			timeSwitchChecked();
		}else{
			timeSwitchUnChedked();
		}
	}
	
	@Override
	protected void syncDataToUI(){
		super.syncDataToUI();
		// Only frequency record 0 is shown; when it is missing, both spinners keep their initial
		// selection.
		CustomizedFreq cf = custSetData.getCustomizedFreq(0);
		if( cf != null){
			int tw = cf.getWorkTime();
			int tp = cf.getPauseTime();
			int twi = this.getToWorkTimeIdx(tw);
			int tpi = this.getToPauseTimeIdx(tp);
			logger.debug("to work and pause:"+tw+","+tp+",idx:"+twi+","+tpi);
			toWorkSpin.setSelection(twi);
			toPauseSpin.setSelection(tpi);
		}	
		// A switch is checked only when its record exists and is enabled; without a record, the
		// button texts are left unchanged.
		for (int i = 0 ; i < timeSwitches.size(); i++){
			CustomizedTime ct = custSetData.getCustomziedTime(i);
			boolean en = false;
			if( ct != null){
				en = ct.isEnabled();
			}	
			logger.debug("sync to ui ct:"+ct);
			timeSwitches.get(i).setChecked(en);
			if (ct != null){
				timeFromBtns.get(i).setText(getTimeBtnText(ct.getFromHour(),ct.getFromMin()));
				timeToBtns.get(i).setText(getTimeBtnText(ct.getToHour(),ct.getToMin()));
			}
		}
	}
	
	/**
	 * This is an exact-match linear search; a duration not in the table returns 0, so the first
	 * option is shown for it.
	 */
	protected int getToWorkTimeIdx(int seconds){
		for(int i = 0; i < WorkTimeInSec.length; i++){
			if( seconds == WorkTimeInSec[i]){
				return i;
			}
		}
		return 0;
	}
	
	protected int getToPauseTimeIdx(int seconds){
		for(int i = 0; i < PauseTimeInsec.length; i++){
			if( seconds == PauseTimeInsec[i]){
				return i;
			}
		}
		return 0;
	}

	@Override
	protected void batEnableFreqUIs(boolean enable){
		TextView txt1 = (TextView)findViewById(R.id.toWorkTxtView);

		TextView txt2 = (TextView)findViewById(R.id.toPauseTxtView);
		
		txt2.setEnabled(enable);
		txt1.setEnabled(enable);

		toWorkSpin.setEnabled(enable);
		toPauseSpin.setEnabled(enable);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Record 0 is created lazily, enabled with sequence number 0, and registered before the
		// time is set, so the first choice in either spinner creates it and the other spinner then
		// updates it. Selections set in code by syncDataToUI may also arrive here and rewrite the
		// record with that position's table value.
		CustomizedFreq cf = custSetData.getCustomizedFreq(0);
		logger.debug("the cf is "+cf+",pos "+position);
		if(parent.getId() == R.id.toWorkOpt){
			if(cf == null){
				cf = new CustomizedFreq();
				cf.setSeqNum(0); 
				cf.setEnabled(true);
				custSetData.setCustomizedFreq(cf);
			}
			cf.setWorkTime(WorkTimeInSec[position]);
		}else if(parent.getId() == R.id.toPauseOpt){
			if(cf == null){
				cf = new CustomizedFreq();
				cf.setEnabled(true);
				cf.setSeqNum(0);
				custSetData.setCustomizedFreq(cf);
			}
			cf.setPauseTime(PauseTimeInsec[position]);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


	@Override
	public void onClick(View v) {
		// 过快点击判断
		if (MistingAppGlobal.isTooFastClick())
			return;
		// Only the guide button is handled here, opening the simple help type; every other id goes
		// to the superclass.
		if( v.getId() == R.id.guidBtn){
				Intent intent = new Intent(this, HelpActivity.class);
				intent.putExtra("HelpType", HelpActivity.HelpType_Simple);
				startActivity(intent);
		}else
			super.onClick(v);
	}
}
