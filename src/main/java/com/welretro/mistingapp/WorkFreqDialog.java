/*
 * Lets the user pick a work duration and a pause duration from two scroll pickers and reports the
 * choice to the context that opened it. The constructor records the initial values and keeps the
 * context as the listener when it implements MistingCfgListener. onCreate inflates the layout and
 * sizes its sections from the screen height. It then fills both pickers from string arrays, paired
 * by index with WorkTimeInSec and PauseTimeInsec, and preselects the entries equal to the initial
 * values. OK, Cancel and the Back key each dismiss first and then notify the listener, if there is
 * one.
 */
package com.welretro.mistingapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welretro.mistingapp2.R;
import com.welretro.widget.PickerScrollView;
import com.welretro.widget.PickerScrollView.PickerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkFreqDialog extends Dialog 
    implements View.OnClickListener, MistingAppConstants{
	/**
	 * Stays null when the context does not implement MistingCfgListener; the dialog then only
	 * dismisses and reports nothing.
	 */
	protected MistingCfgListener cfgListener;
	protected Button cancelBtn;
	protected Button selectBtn;
	protected LinearLayout selectLabels;
	protected LinearLayout topNull;
	protected LinearLayout selectContent;
	protected LinearLayout topRound;
	protected LinearLayout selectHeadBtns;
	protected PickerScrollView workTimePicker;
	protected PickerScrollView pauseTimePicker;
	protected LinearLayout selectBottom;
	protected View contentView;
	/**
	 * Compared with the picker values in onCreate to choose the preselected row; unused after
	 * that.
	 */
	protected int initWorkTime;
	protected int initPauseTime;
	public static Logger logger;

	static {
		// Make sure the application's logger factory is set up before the logger is obtained
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(WorkFreqDialog.class);
	}
	
	public WorkFreqDialog(Context context, int initWorkTime, int initPauseTime) {
		super(context, R.style.DialogTheme);
		this.initPauseTime = initPauseTime;
		this.initWorkTime = initWorkTime;
		if(context instanceof MistingCfgListener){
			this.cfgListener = (MistingCfgListener)context;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		contentView  = View.inflate(getContext(), R.layout.work_freq_sel_layout, null);
		setContentView(contentView);
		getWindow().setWindowAnimations(R.style.DialogTheme_Animation);
		selectBtn   = (Button)findViewById(R.id.okBtn);
		cancelBtn   = (Button)findViewById(R.id.cancelBtn);
		selectBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		selectContent = (LinearLayout)findViewById(R.id.selectContent);
		topNull = (LinearLayout)findViewById(R.id.topNull);
		topRound = (LinearLayout)findViewById(R.id.topRound);
		selectHeadBtns = (LinearLayout)findViewById(R.id.selectHeadBtns);
		selectLabels = (LinearLayout)findViewById(R.id.selectLabels);
		selectBottom = (LinearLayout)findViewById(R.id.selectBottom);
		
		int screenHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;
		// One height unit is the screen height divided by 64.5, and the multipliers below (16, 40,
		// 1, 3, 3 and 1.5) add up to exactly 64.5. For a 1290-pixel screen the unit is 20, giving
		// 320, 800, 20, 60, 60 and 30 pixels.
		int singleHight = (int)(screenHeight / 64.5);
		
		LinearLayout.LayoutParams selectContentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, singleHight * 16);
		selectContent.setLayoutParams(selectContentParam);
		
		LinearLayout.LayoutParams topNullLParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, singleHight * 40);
		topNull.setLayoutParams(topNullLParam);
		
		LinearLayout.LayoutParams topRoundParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, singleHight * 1);
		topRound.setLayoutParams(topRoundParam);
		
		LinearLayout.LayoutParams selectHeadBtnsParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, singleHight * 3);
		selectHeadBtns.setLayoutParams(selectHeadBtnsParam);
		// The labels row reuses the header params, so both rows get the same 3-unit height.
		selectLabels.setLayoutParams(selectHeadBtnsParam);
		
		LinearLayout.LayoutParams selectBottomParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(singleHight * 1.5));
		selectBottom.setLayoutParams(selectBottomParam);
		
		
		workTimePicker = (PickerScrollView)findViewById(R.id.workOptions);
		pauseTimePicker = (PickerScrollView)findViewById(R.id.freqOptions);
		List<PickerData> workList = new ArrayList<PickerData>();
		List<PickerData> pauseList = new ArrayList<PickerData>();
		String[] wOpts = this.getContext().getResources().getStringArray(R.array.toWorkOpts);
		int workSel = -1;
		// Label i is paired with WorkTimeInSec[i], so that array needs at least as many entries as
		// toWorkOpts or an ArrayIndexOutOfBoundsException follows. The cast below requires an
		// Integer, and when several values match, the last index wins.
		for(int i=0; i<wOpts.length; i++){
			PickerData tWorkData = new PickerData();
			tWorkData.textVal = wOpts[i];
			tWorkData.dataVal = WorkTimeInSec[i];
			if(((Integer)tWorkData.dataVal).intValue() == initWorkTime){
				workSel = i;
			}
			workList.add(tWorkData);
		}
		
		String[] pOpts = this.getContext().getResources().getStringArray(R.array.toPauseOpts);
		int pauseSel = -1;
		// Same pairing and last-match rule, against PauseTimeInsec and initPauseTime.
		for(int i=0; i<pOpts.length; i++){
			PickerData tPauseData = new PickerData();
			tPauseData.textVal = pOpts[i];
			tPauseData.dataVal = PauseTimeInsec[i];
			if(((Integer)tPauseData.dataVal).intValue() == initPauseTime){
				pauseSel = i;
			}
			pauseList.add(tPauseData);
		}
		
		workTimePicker.setData(workList);
		pauseTimePicker.setData(pauseList);

		logger.debug("WorkFreqDialog, init work and pause:" + initWorkTime + ", " + initPauseTime + ". index:" + workSel + ", " + pauseSel);
		// -1 means no option equalled the initial value, so setSelected is skipped and the picker
		// keeps whatever selection setData left.
		if(workSel != -1){
			workTimePicker.setSelected(workSel);
		}
		if(pauseSel != -1){
			pauseTimePicker.setSelected(pauseSel);
		}
		
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Acts once per Back press, on key release, ignoring auto-repeat. Returning false
                // leaves the event unconsumed, so the dialog's normal Back handling still runs
                // after onCanceled.
                if (event.getAction() == KeyEvent.ACTION_UP
                    && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                    onCanceled();
                }
                return false;
            }

        });
	}

	/**
	 * Cancel Dialog.
	 * 
	 */
	private void onCanceled(){
		this.dismiss();
		if(cfgListener != null){
			cfgListener.onCfgCanceled(this);
		}
	}
	
	/**
	 * Select current dialog data and return it back.
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void onOk(){
		this.dismiss();
		if(cfgListener != null){
			// Values are stored as objects, not strings, so readers must use get; getProperty
			// returns null for non-String values. A picker with no selection gives -1.
			Properties cfgRetProps = new Properties();
			PickerData workSelected = workTimePicker.getSelectedData();
			PickerData pauseSelected = pauseTimePicker.getSelectedData();
			cfgRetProps.put(Key_WorkTime, workSelected == null ? Integer.valueOf(-1) : workSelected.dataVal);
			cfgRetProps.put(Key_PauseFreq, pauseSelected == null ? Integer.valueOf(-1) : pauseSelected.dataVal);
			cfgListener.onCfgSelected(this, cfgRetProps);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the two buttons register this listener in onCreate.
		if(R.id.okBtn == v.getId()){
			onOk();
		}else if(R.id.cancelBtn == v.getId()){
			onCanceled();
		}else{
			logger.error("unknow view id in TimeFreqDialog");
		}
	}

}
