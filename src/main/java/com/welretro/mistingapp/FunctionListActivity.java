/*
 * Runs the main control screen for a misting device reached over Bluetooth LE. onCreate sizes the
 * power, mode and language controls from the display metrics, and user actions build device
 * commands through MistingDevCmdFactory and hand them to the app-wide executor. Every result comes
 * back through onCmdFinished, which updates the shared nimble and advanced device infos and the
 * buttons, or rolls the buttons back to curUIOptionMode on failure. A main-looper Handler keeps
 * re-sending query command "0": after 30 s when the last query succeeded and after 5 s when it
 * failed. That loop is paused while a dialog is open or the activity is paused. Multi-step
 * customizations run as a batch whose steps are chained one at a time from onCmdFinished.
 */
package com.welretro.mistingapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welretro.mistingapp.MistingDevInfo.CustomizedFreq;
import com.welretro.mistingapp.MistingDevInfo.CustomizedTime;
import com.welretro.mistingapp.cmd.AbstractMistingDevCmd;
import com.welretro.mistingapp.cmd.ICmdExecListener;
import com.welretro.mistingapp.cmd.IMistingDevCmd;
import com.welretro.mistingapp.cmd.MistingDevCmdDataFormat;
import com.welretro.mistingapp.cmd.imp.MistingDevBatchCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevBatchSimplifiedCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevCmdFactory;
import com.welretro.mistingapp.cmd.imp.MistingDevFreqSetCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevTimeSetCmd;
import com.welretro.mistingapp.cmd.imp.MistingDevWeekdaySetCmd;
import com.welretro.mistingapp2.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionListActivity extends Activity implements View.OnClickListener, android.widget.CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemSelectedListener, ICmdExecListener, ViewGroup.OnHierarchyChangeListener, BluetoothAdapter.LeScanCallback, ConnectionListener, MistingCfgListener, View.OnTouchListener {
	
	/**
	 * Permission request codes; onRequestPermissionsResult treats these three and
	 * PERMISSION_REQCODE as expected and logs any other code.
	 */
	public static final int ACCESS_COARSE_LOCATION_REQCODE = 1236;
	public static final int ACCESS_FINE_LOCATION_REQCODE = 1235;
	public static final int WRITE_EXTERNAL_STORAGE_REQCODE = 1234;
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult; the GPS and
	 * Bluetooth codes form a chain that ends in the device dialog.
	 */
	public static final int REQCODE_GPS = 5;
	public static final int REQCODE_BLUETOOTH = 4;
	public static final int REQCODE_ADV = 3;
	public static final int REQCODE_NIMBLE = 2;
	public static final int REQCODE_ShortNIMBLE = 1;
	
	public static final int PERMISSION_REQCODE = 1230;

	/**
	 * Values of curUIOptionMode and the argument of batchSetBtnChecked. Because
	 * UIOptionMode_AlwaysSpaying is 0, "curUIOptionMode - UIOptionMode_AlwaysSpaying" equals the
	 * mode itself. UIOptionMode_Advanced (3) matches no branch of batchSetBtnChecked, so it leaves
	 * every toggle as it is.
	 */
	public static final int UIOptionMode_AlwaysSpaying = 0;
	public static final int UIOptionMode_SimplifedNimble = 1;
	public static final int UIOptionMode_Nimble = 2;
	public static final int UIOptionMode_Advanced = 3;

	public static Logger logger;
	static {
		// Called before the class logger is requested, so the app's logger factory is obtained
		// first.
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(FunctionListActivity.class);
	}
	
	/**
	 * Auto-query delays in milliseconds, picked by lastAutoQuerySuccess: 5000 after a failed query
	 * and 30000 after a successful one.
	 */
	public static long AutoQueryUnsuccessIntervals = 5000;
	public static long AutoQueryIntervals = 30000;
	
	/**
	 * 1 * 60 * 1000 = 60000 ms; the long suffix keeps the value a long.
	 */
	public static long DelayTime_MaxStopScanBLE = 1 * 60 * 1000l;

	public static long DelayTime_MinStopScanBLE = 2 * 1000l;
	
	/**
	 * The Handler "what" code for auto-query messages. removeMessages with this code runs before
	 * each send, so at most one query is pending.
	 */
	public static int AutoQueryMessage = 93;

	/**
	 * Set to this in every onCreate run, including the re-run from setLanguage. onCmdStarting
	 * reaches the instance through getLastFuncActInst.
	 */
	public static FunctionListActivity lastFuncActInst = null;

	/**
	 * for permission request
	 */
	private void showPermissionWarning() {
        // Builds an OK-only dialog that shows the app name and the permission description in a
        // read-only EditText.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.okTxt), null);
        
        EditText editText = new EditText(this);
        editText.setText(new StringBuffer().append(getString(R.string.app_name)).append("\n").append(getString(R.string.permissionDesc)).toString());
        // make read-only
        editText.setKeyListener(null);
        
        
        editText.setBackgroundColor(getResources().getColor(R.color.lightBGColor));
        editText.setTextColor(getResources().getColor(R.color.white));
        
        
        builder.setView(editText);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        // getButton is only usable once the dialog has been created, so the button colours are set
        // after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(getResources().getColor(R.color.lightBGColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
	}
	
    /**
     * request permissions.
     * @param permissions
     * @param requestCode
     */
    private void requestPermission(String[] permissions, int requestCode) {
        // Keeps only the permissions not yet granted. For example, if both location permissions
        // are already granted, only WRITE_EXTERNAL_STORAGE is requested. When nothing is left, no
        // request is made and the case is only logged.
        List<String> applyPermissionList = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if ( !isGranted(permissions[i]) ) {
                applyPermissionList.add(permissions[i]);
            }
        }
        // Sized to the list, so toArray fills this array rather than allocating a new one.
        String [] tmpList = new String[applyPermissionList.size()];
        if ( applyPermissionList.size() > 0 ) {
            ActivityCompat.requestPermissions(this, applyPermissionList.toArray(tmpList), requestCode);
        }
        else{
        	logger.error("permission is granted in " + Build.VERSION.SDK_INT);
        }
    }
    
    public boolean isGranted(String permission) {
        // Before Android 6 (API 23), permissions are granted at install time, so the method
        // reports true without checking.
        if (isMarshmallow()) {
            return isGranted_(permission);
        }
        else{
            return true;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isGranted_(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    
	/**
	 * on permissions' request
	 * @param requestCode
	 * @param permissions
	 * @param grantResult
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult){
		// Empty arrays: the request was cancelled, e.g. repeated by onCreate while the first was open.
		if( permissions.length > 0 ){
			// Only the first permission's result is logged; a denial changes nothing else in this
			// class.
			logger.info("request " + permissions[0] + " return " + (grantResult[0] == PackageManager.PERMISSION_GRANTED));
		}
		if( WRITE_EXTERNAL_STORAGE_REQCODE != requestCode && ACCESS_FINE_LOCATION_REQCODE != requestCode
				&& ACCESS_COARSE_LOCATION_REQCODE != requestCode && PERMISSION_REQCODE != requestCode ){
			logger.info("unexpected request of permission request.");
		}
	}

	/**
	 * misting work time
	 */
	private TextView workingTimeView;

	/** misting ble button */
	private Button blueToothBtn;
	private TextView bluetoothSelView;
	/** selections */
	private Spinner langSetSel;
	private TextView langTView;

	private ToggleButton powerBtn;
	private ToggleButton simplifiedNimbleCModeBtn;
	private ToggleButton nimbleCModeBtn;
	private ToggleButton alwaysSprayingBtn;

	private int btnWidth;

	private Bundle savedInstanceState;

	private LinearLayout connAndWorkingLayout;

	private LinearLayout connPicsLayout;

	private ImageView conPics;

	private Handler autoQueryHandler;

	private String lastRemovedTxt;


	/**
	 * find all views
	 */
	private void findAllViews() {
		// Must run after setContentView; before that, findViewById has no layout to search and
		// returns null.
		this.workingTimeView = (TextView) this.findViewById(R.id.workingTimeView);
		this.blueToothBtn = (Button) this.findViewById(R.id.bluetoothBtn);
		this.connAndWorkingLayout = (LinearLayout) this.findViewById(R.id.connAndWorkingLayout);
		
		this.conPics = (ImageView)this.findViewById(R.id.conPics);
		this.connPicsLayout = (LinearLayout)this.findViewById(R.id.connPicsLayout);
		this.bluetoothSelView = (TextView)this.findViewById(R.id.bluetoothSelBtn);
		this.powerBtn = (ToggleButton) this.findViewById(R.id.powerCtlButton);
		this.simplifiedNimbleCModeBtn = (ToggleButton) this.findViewById(R.id.simpleCustomizationButton);
		this.langSetSel = (Spinner) this.findViewById(R.id.langSetSel);

		this.alwaysSprayingBtn = (ToggleButton) this.findViewById(R.id.alwaysSprayingButton);
		this.nimbleCModeBtn = (ToggleButton) this.findViewById(R.id.advCustomizationButton);
		this.langTView = (TextView)this.findViewById(R.id.langTView);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Kept so that setLanguage can call onCreate again with the same bundle.
    	this.savedInstanceState = savedInstanceState;
    	
        this.requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
        		Manifest.permission.ACCESS_FINE_LOCATION,
        		Manifest.permission.ACCESS_COARSE_LOCATION
        },PERMISSION_REQCODE);
        
        // setup exception handler to deal with the uncaught exception
        MistingAppCrashHandler crashHandler = new MistingAppCrashHandler();
        // Installs the crash handler only when no MistingAppCrashHandler is in place, so a re-run
        // of onCreate does not replace an installed one.
        if( null == Thread.getDefaultUncaughtExceptionHandler() ||
           !(Thread.getDefaultUncaughtExceptionHandler() instanceof MistingAppCrashHandler )){
        	Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        
        
		// The system locale is only a default; once a language has been picked in the spinner,
		// CurrentLocale keeps that choice across onCreate re-runs.
		if( null == MistingAppGlobal.CurrentLocale ){
			MistingAppGlobal.CurrentLocale = Locale.getDefault();
		}
		
		// Used when the resource string does not parse as a double. On a 1080 px wide screen, 0.6
		// gives a btnWidth of 648 px.
		double btnWidthPerc = 0.6;
		try{
			btnWidthPerc = Double.parseDouble(this.getString(R.string.funcBtnWidthPerc));
		}
		catch(Exception e){
			logger.error("Invalid String Value funcBtnWidthPerc " + this.getString(R.string.funcBtnWidthPerc));
		}
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		
		this.btnWidth = (int)(metrics.widthPixels * btnWidthPerc);
		
		// One tenth of the screen width, used for a square logo; for example, 1080 px gives 108 x
		// 108.
		MistingAppGlobal.AppLogoWidth   = (int)(metrics.widthPixels / 10.0);
		MistingAppGlobal.AppLogoHeight  = MistingAppGlobal.AppLogoWidth;
		

        this.setContentView(R.layout.funclist_layout);
        lastFuncActInst = this;
		
        // init view
        this.findAllViews();
        
        LinearLayout langLay = (LinearLayout) this.findViewById(R.id.langLay);
        
        // The Bluetooth button is two logo widths wide and 1.2 logo widths tall; with a 108 px
        // logo that is 216 x 129 px (129.6 truncated).
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams((int)(MistingAppGlobal.AppLogoWidth * 2.0), (int) (MistingAppGlobal.AppLogoWidth * 1.2));
        
        this.blueToothBtn.setLayoutParams(lParams);
        
        lParams = new LinearLayout.LayoutParams(MistingAppGlobal.AppLogoWidth, MistingAppGlobal.AppLogoWidth);
        
        
        // Shows the pressed drawable on finger down and the normal one on finger up. isSelected,
        // set by onConnected and onDisconnected, decides between the "on" and "off" images.
        this.blueToothBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				logger.debug("onTouch for blueToothBtn");
				if( event.getAction() == MotionEvent.ACTION_DOWN ){
					if( blueToothBtn.isSelected()){
						blueToothBtn.setBackgroundResource(R.drawable.bluetooth_on_pressed);
					}
					else{
						blueToothBtn.setBackgroundResource(R.drawable.bluetooth_off_pressed);
					}
				}
				else if( event.getAction() == MotionEvent.ACTION_UP ){
					if( blueToothBtn.isSelected()){
						blueToothBtn.setBackgroundResource(R.drawable.bluetooth_on);
					}
					else{
						blueToothBtn.setBackgroundResource(R.drawable.bluetooth_off);
					}
				}
				// Returning false leaves the event unconsumed, so the button's click still reaches
				// onClick.
				return false;
			}
		});
        
        this.blueToothBtn.setOnClickListener(this);
        
        lParams = new LinearLayout.LayoutParams(this.btnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The connection picture area is 98% of the screen width and 16% of its height; -1 below
        // is MATCH_PARENT.
        LinearLayout.LayoutParams lParamsPics = new LinearLayout.LayoutParams((int)(metrics.widthPixels * 0.98), (int)(metrics.heightPixels * 0.16));
        lParamsPics.topMargin = 20;
        lParamsPics.bottomMargin = 20;
        this.connPicsLayout.setLayoutParams(lParamsPics);
        LinearLayout.LayoutParams llParamsConnPics = new LinearLayout.LayoutParams(metrics.widthPixels, -1);
        lParams.gravity = Gravity.CENTER;
        this.conPics.setLayoutParams(llParamsConnPics);
		
        Rect r = null;
        
        
        logger.debug("screen width " + this.btnWidth);
        lParams.width = this.btnWidth;
		this.connAndWorkingLayout.setLayoutParams(lParams);
		
        lParams  = new LinearLayout.LayoutParams(MistingAppGlobal.AppLogoWidth,MistingAppGlobal.AppLogoHeight);
        
        // The two customization toggles get both listeners. A tap first toggles the button, which
        // runs onCheckedChanged and sets the radio-like state, and then runs onClick, which opens
        // the frequency dialog or the nimble editor.
        this.alwaysSprayingBtn.setOnCheckedChangeListener(this);
        this.powerBtn.setOnCheckedChangeListener(this);
        this.simplifiedNimbleCModeBtn.setOnCheckedChangeListener(this);
        this.simplifiedNimbleCModeBtn.setOnClickListener(this);
        
        this.nimbleCModeBtn.setOnCheckedChangeListener(this);
        this.nimbleCModeBtn.setOnClickListener(this);
        
        // set buttons' size
      
        int commonBtnPaddingLeft = (int)((MistingAppGlobal.AppLogoWidth * 2) / 3.0);
		// Each button is 90% of the screen width and hBtnPercent (10%) of its height. One
		// LayoutParams instance is shared by all five views.
		lParams =  new LinearLayout.LayoutParams((int)(metrics.widthPixels * 0.9), (int)(metrics.heightPixels * this.hBtnPercent));
        lParams.bottomMargin = (int)(commonBtnPaddingLeft * 0.2);
        
        this.powerBtn.setLayoutParams(lParams);
        this.simplifiedNimbleCModeBtn.setLayoutParams(lParams);
        this.nimbleCModeBtn.setLayoutParams(lParams);
        this.alwaysSprayingBtn.setLayoutParams(lParams);
        langLay.setLayoutParams(lParams);
        
        // set padding
        this.powerBtn.setPadding((int)(commonBtnPaddingLeft * 1.2), 0, (int)(commonBtnPaddingLeft * 1.2), (int)(0.8 * commonBtnPaddingLeft));
        this.simplifiedNimbleCModeBtn.setPadding((int)(commonBtnPaddingLeft * 1.2), 0, (int)(commonBtnPaddingLeft * 1.2), (int)(0.8 * commonBtnPaddingLeft));
        this.nimbleCModeBtn.setPadding((int)(commonBtnPaddingLeft * 1.2), 0, (int)(commonBtnPaddingLeft * 1.2), (int)(0.8 * commonBtnPaddingLeft));
        this.alwaysSprayingBtn.setPadding((int)(commonBtnPaddingLeft * 1.2), 0, (int)(commonBtnPaddingLeft * 1.2), (int)(0.8 * commonBtnPaddingLeft));
        langLay.setPadding((int)(commonBtnPaddingLeft * 1.2), 0, (int)(commonBtnPaddingLeft * 1.2), (int)(0.8 * commonBtnPaddingLeft));
        
        
        // set padding between frontground drawable and text
        this.powerBtn.setCompoundDrawablePadding(commonBtnPaddingLeft);
        this.simplifiedNimbleCModeBtn.setCompoundDrawablePadding(commonBtnPaddingLeft);
        this.nimbleCModeBtn.setCompoundDrawablePadding(commonBtnPaddingLeft);
        this.alwaysSprayingBtn.setCompoundDrawablePadding(commonBtnPaddingLeft);
        
        // set right drawable
        r = this.simplifiedNimbleCModeBtn.getCompoundDrawables()[2].getBounds();
        int right = r.right;
		int left = r.right - commonBtnPaddingLeft;
		int top = r.top + (int)(commonBtnPaddingLeft / 3.0);
		int bottom = top + commonBtnPaddingLeft;
        
		// use the same bound for all 4 buttons
		this.powerBtn.getCompoundDrawables()[2].setBounds(left, top, right, bottom);
		this.simplifiedNimbleCModeBtn.getCompoundDrawables()[2].setBounds(left, top, right, bottom);
		this.nimbleCModeBtn.getCompoundDrawables()[2].setBounds(left, top, right, bottom);
		this.alwaysSprayingBtn.getCompoundDrawables()[2].setBounds(left, top, right, bottom);
		
		ArrayAdapter langSetAdapter = new ArrayAdapter(this, R.drawable.app_spinner);
		
		langSetSel.setAdapter(langSetAdapter);
		langSetAdapter.setDropDownViewResource(R.drawable.app_spinner_downpdown_item);
		
		// Fills the spinner and selects the current language while its listener is detached, so
		// setLanguage is not triggered from here.
		this.initLangSet();
		
		if( !MistingAppGlobal.getApp().isBleSupported() ){
			MistingAppGlobal.getApp().getExecutor().getBluetoothDevices();
		}
		
		// Starts the auto-query loop; the first query waits 5 s because lastAutoQuerySuccess
		// starts out false.
		this.checkQueryMessage(true);
		
		this.sychronizeDataToUI();
		
		this.isMainFirstShow = false;
		
		// Registers for connection changes, so onConnected and onDisconnected keep the Bluetooth
		// button image in step.
		MistingAppGlobal.getApp().getExecutor().setConnectionListener(this);
		WebView webView = new WebView(this);
    }
	
	/**
	 * Passing true (re)schedules the next query and passing false cancels it. The false case uses
	 * autoQueryHandler without creating it, so it needs an earlier call with true, which onCreate
	 * makes.
	 */
	private void checkQueryMessage(boolean autoQuery) {
		logger.info("auto toQuery:" + autoQuery);
    	if( autoQuery ){
    		if( null == this.autoQueryHandler ){
    			// Created once on the main looper. It does not reschedule itself: the reply to the
    			// "0" command reaches onCmdFinished, which queues the next message, and that keeps
    			// the loop going.
    			this.autoQueryHandler = new Handler(this.getMainLooper()){

					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						logger.info("auto query BLE...");
						// Built from the last queried device info rather than the nimble info;
						// this activity is registered as the command's listener.
						MistingDevInfo dev = MistingAppGlobal.getApp().getDevInfoQueryed();
						MistingDevCmdDataFormat cmdFormat = new MistingDevCmdDataFormat(dev);
						IMistingDevCmd cmd = MistingDevCmdFactory.getFactory().getCommand("0", cmdFormat, 0, FunctionListActivity.this);
						cmd.setCmdExecListener(FunctionListActivity.this);
						MistingAppGlobal.getApp().getExecutor().execCmd(cmd);
					}
    				
    			};
    		}
    		// Clearing before sending keeps a single pending query even when resume and dialog
    		// callbacks call this repeatedly.
    		this.autoQueryHandler.removeMessages(AutoQueryMessage);
    		if( this.lastAutoQuerySuccess  ){
    			this.autoQueryHandler.sendEmptyMessageDelayed(AutoQueryMessage, this.AutoQueryIntervals);
    		}
    		else{
    			this.autoQueryHandler.sendEmptyMessageDelayed(AutoQueryMessage, this.AutoQueryUnsuccessIntervals);
    		}
    	}
    	else{
    		this.autoQueryHandler.removeMessages(AutoQueryMessage);
    	}
	}


	/**
	 * One spinner entry; ArrayAdapter shows an item's toString, so the list shows language_NL
	 * while locale is used when the entry is picked.
	 */
	protected class LangPair{

		String language_NL;
		
		Locale locale;
		
		public LangPair(String language_NL, Locale locale){
			this.language_NL = language_NL;
			this.locale = locale;
		}

		@Override
		public String toString() {
			return this.language_NL;
		}
	}

	/**
	 * Rebuilds the language list from two parallel string arrays, which must have the same length
	 * and order. The entry whose language code matches CurrentLocale is selected. If several
	 * match, the last one wins; if none match, the selection is left unchanged.
	 */
	protected void initLangSet() {
		ArrayAdapter langSetAdadpter = (ArrayAdapter) this.langSetSel.getAdapter();
		langSetAdadpter.clear();

		// set language according to local
		this.langSetSel.setOnItemSelectedListener(null);
		
		String[] languagesNL = this.getResources().getStringArray(R.array.suppLangsNL);
		String[] languages = this.getResources().getStringArray(R.array.suppLangs);
		Locale locale = null;
		int selIdx = -1;
		for( int i = 0; i < languages.length; ++i ){
			locale = new Locale(languages[i]);
			langSetAdadpter.add(new LangPair(languagesNL[i], locale));
			if( locale.getLanguage().equals(MistingAppGlobal.CurrentLocale.getLanguage())){
				selIdx = i;
			}
		}
		
		if( selIdx != -1 ){
			this.langSetSel.setSelection(selIdx);
		}
		
		this.langSetSel.setOnItemSelectedListener(this);
	}
	
	/**
	 * Fills the views from the nimble device info. It also shows the selected device's name, or
	 * the "no selection" text, and sets the Bluetooth button image from the executor's connection
	 * state.
	 */
	protected void sychronizeDataToUI() {
		MistingDevInfo dev = MistingAppGlobal.getApp().getNimbleDevInfo();
		logger.debug("got dev:" + dev + " in synchronizedDataUI()");
		this.sychronizeDataToUI(dev, false);
		
		BluetoothDevice bdev = MistingAppGlobal.getApp().getExecutor().getSelectedDevice();
		
		bluetoothSelView.setText(bdev == null ? this.getResources().getString( R.string.noSelBLE) : MistingAppGlobal.nameBLEIncaseEmpty(bdev.getName()));
		
		
		// set background of blue tooth btn
		if( MistingAppGlobal.getApp().getExecutor().isConnected() ){
			this.onConnected();
		}
		else{
			this.onDisconnected();
		}
	}

	
	
	/**
	 * Picks the delay of the next auto query; set by each "0" reply in onCmdFinished.
	 */
	private boolean lastAutoQuerySuccess = false;

	/**
	 * Maps the device settings to one mode. Always-spray comes first, then advanced, then nimble
	 * (simplified or full), and anything else falls back to always-spray. Listeners are detached
	 * while this happens, so the setChecked calls send no commands. The mode buttons are enabled
	 * only while the device power is on.
	 */
	protected void sychronizeDataToUI(MistingDevInfo dev, boolean temp ) {
		synchronized (this.buttonUILock) {
			this.removeOnCheckedChangeListener();
			
			this.powerBtn.setChecked(dev.isPowerOn());
			
			this.batchSetSubBtnEnable(dev.isPowerOn());
			
			if( dev.isAlwaysSpray() ){
				this.curUIOptionMode = UIOptionMode_AlwaysSpaying;
			}
			else if( dev.isAdvSet() ){
				this.curUIOptionMode = UIOptionMode_Advanced;
			}
			else if( dev.isNimbleSet() ){
				boolean isSimplified = this.isSimplifiedNimble(dev);
				logger.debug("isSimplified:" + isSimplified + ", nimbleBtnSelected:" + this.nimbleCModeBtn.isChecked() + ", simplifiedNimbleBtnSel:" + this.simplifiedNimbleCModeBtn.isChecked());
				if( isSimplified ){
					// With temp set (after a batch), settings that look simplified stay under the
					// nimble button when that button is checked. This way a full nimble edit that
					// happens to match the simplified shape does not move the selection.
					if( temp && this.nimbleCModeBtn.isChecked() ){
						this.curUIOptionMode = UIOptionMode_Nimble;
					}else{
						this.curUIOptionMode = UIOptionMode_SimplifedNimble;
					}
				}
				else{
					this.curUIOptionMode = UIOptionMode_Nimble;
				}
			}
			else{
				// The logged mode is the value from before the fallback below.
				logger.error("unknow customization mode:" + dev.getCustomizationMode() + ", set curUIOptionMode:" + this.curUIOptionMode);
				this.curUIOptionMode = UIOptionMode_AlwaysSpaying;
			}
			
			logger.info("syncUI curUIOptionMode:" + this.curUIOptionMode);
			
			// For UIOptionMode_Advanced, batchSetBtnChecked changes no toggle.
			this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
			
			this.addOnCheckedChangeListener();
			
			MistingDevCmdDataFormat cmdFormat = new MistingDevCmdDataFormat(dev);
			
			this.workingTimeView.setText(this.getString(R.string.workedTxt) + " " + cmdFormat.getRunningTime() + " " + this.getString(R.string.hourTxt));
		}
	}

	/**
	 * is the current setting simplified nimble? 
	 * 
	 * @param dev
	 * @return
	 */
	public boolean isSimplifiedNimble(MistingDevInfo dev) {
		boolean isSimplified = true;
		for( int wday = 0; wday < 7; ++wday ){
			if(!dev.isWeekDayOn(wday)) {
				isSimplified = false;
				break;
			}
		}
		if( isSimplified ){
			isSimplified = dev.isTimeCustomaizable();
			
			isSimplified &= dev.isFreqCustomizable();
			
			
			// A list of size 0 and a list of size 1 are handled in the else branch; there, size 1
			// runs the same check as index 0 in this loop.
			if( dev.getCustomizationTimeSize() != 0 && dev.getCustomizationTimeSize() !=1){
				for( int i = 0; i < dev.getCustomizationTimeSize(); ++i ){
					CustomizedTime time = dev.getCustomziedTime(i);
					if( i == 0 ){
						if( null == time || !time.isEnabled() 
							|| time.getFromHour() !=0  || time.getFromMin() != 0
							|| time.getToHour() != 23  || time.getToMin() != 59  ){
							isSimplified = false;
							break;
						}
					}
					else{
						// any further enabled time slot means it is not simplified
						if( null != time && time.isEnabled() ){
							isSimplified = false;
							break;
						}
					}
				}
			}else{
				if( dev.getCustomizationTimeSize() ==1 ){
					CustomizedTime time = dev.getCustomziedTime(0);
					if( null == time || !time.isEnabled()
							|| time.getFromHour() !=0  || time.getFromMin() != 0
							|| time.getToHour() != 23  || time.getToMin() != 59  ){
						isSimplified = false;
					}
				}else{
					isSimplified = false;
				}
			}
			
			if( dev.getCustomizationFreqSize() != 0 && dev.getCustomizationFreqSize() != 1){
				for( int i = 0; i < dev.getCustomizationFreqSize(); ++i ){
					CustomizedFreq freq = dev.getCustomizedFreq(i);
					if( i == 0 ){
						if( null == freq || !freq.isEnabled() ){
							isSimplified = false;
							break;
						}
					}
					else{
						// any further enabled frequency means it is not simplified
						if( null != freq && freq.isEnabled() ){
							isSimplified = false;
							break;
						}
					}
				}
			}else{
				if( dev.getCustomizationFreqSize() == 1 ){
					CustomizedFreq freq = dev.getCustomizedFreq(0);
					if( null == freq || !freq.isEnabled() ){
						isSimplified = false;
					}
				}else{
					isSimplified = false;
				}
			}
		}else{
			isSimplified = false;
		}
		return isSimplified;
	}
	

	private String getLangText(){
		// Every locale other than Chinese gets the English label.
		if(MistingAppGlobal.CurrentLocale.getLanguage().equals(Locale.CHINESE.getLanguage())){
			return this.getString(R.string.curLanCh);
		}
		else{
			return this.getString(R.string.curLanEng);
		}
	}
	
	/**
	 * The time of the last Back press that only showed the exit hint. It starts at 0, so the first
	 * press always shows the hint.
	 */
	private long lastExitTry = 0;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// Exit needs two Back presses within 2000 ms. For example, presses at t=0 and t=1500
			// exit, while a second press at t=2500 only shows the hint again. Returning true keeps
			// the default Back handling from finishing the activity.
			if( System.currentTimeMillis() - this.lastExitTry > 2 * 1000 ){
				Toast.makeText(this.getApplicationContext(), R.string.retryToExit, Toast.LENGTH_SHORT).show();
				this.lastExitTry = System.currentTimeMillis();
			}
			else{
				this.finish();
				// Ends the whole process, not just this activity.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		MistingDevInfo devInfo = MistingAppGlobal.getApp().getNimbleDevInfo();
		MistingDevInfo advDevInfo = MistingAppGlobal.getApp().getAdvDevInfo();
		
		// Taps that come too close together are dropped before any dispatch.
		if( MistingAppGlobal.isTooFastClick() ){
			return;
		}
		
		if(v.getId() == R.id.bluetoothBtn ){
			this.openBlueToothSetting();
		}
		else if( v.getId() == R.id.simpleCustomizationButton) {
			this.openSimplifiedFreqDialog();
		}
		else if( v.getId() == R.id.advCustomizationButton ){
			Intent intent = new Intent(this, NimbleCustomizationActivity.class);
			// The editor works on a clone set to nimble mode, so the shared info stays untouched
			// until the batch built in onActivityResult succeeds step by step.
			MistingDevInfo nimbleDev = devInfo.clone();
			nimbleDev.setCustomizationMode(MistingDevInfo.CustomizationMode_DNimbleSet);
			intent.putExtra("SetData", nimbleDev);
			this.startActivityForResult(intent, this.REQCODE_NIMBLE);
		}
	}

	private void openSimplifiedFreqDialog() {
		// If there is no frequency 0, the dialog gets -1 for both the work time and the pause
		// time.
		CustomizedFreq f = MistingAppGlobal.getApp().getNimbleDevInfo().getCustomizedFreq(0);
		logger.debug("simplified freq opening:" + f);
		
		WorkFreqDialog dialog = new WorkFreqDialog(this, f == null ? -1 : f.workTime, f == null ? -1 : f.pauseTime);
		dialog.setTitle("test");
		// Queries are paused while the dialog is open; onCfgSelected and onCfgCanceled resume
		// them.
		this.checkQueryMessage(false);
		dialog.show();
	}

	private void openBlueToothSetting() {
		logger.info("gps:" + MistingAppGlobal.getApp().isGPSSupported());
        // When the app reports no GPS support, the location settings open first; onActivityResult
        // then asks to enable Bluetooth and, after that, opens the device dialog.
        if( !MistingAppGlobal.getApp().isGPSSupported() ){
        	startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQCODE_GPS);

        }
        else{
        	startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQCODE_BLUETOOTH);
        }
		
	}
	
    @Override
    protected void onResume() {
		super.onResume();
		logger.debug("resume");
        // While the BLE dialog is showing, queries are not restarted here; closing the dialog
        // restarts them through onCfgSelected or onCfgCanceled.
        if (this.bleDialog != null && this.bleDialog.isShowing() ){
            
        }
    	else{
    		this.checkQueryMessage(true);
    	}
    }

    /**
     * Held whenever the toggle listeners are detached and the checked states are rewritten, so
     * those steps are not interleaved.
     */
    private Object buttonUILock = new Object();
	private int bluetoothSelectedTimes = 0;
	private int hierachySelectedTimes = 0;
	BluetoothDialog bleDialog;
	/**
	 * A single Toast is reused, so a new result replaces the text on screen instead of queueing
	 * another toast.
	 */
	private Toast theToast;

	private boolean lastPowerBtnEnabled = false;
	
	private boolean lastAlwaysBtnEnable = false;
	
	private boolean lastNimbleBtnEnabled = false;
	
	private boolean lastAdvBtnEnabled = false;
	
	/**
	 * The last mode the device confirmed, or that a query reported; failures and cancellations
	 * restore the toggles to this mode.
	 */
	private int curUIOptionMode;
	
	private double wPercentPhonePic = 0.15;
	private double hPercentPhonePic = 0.08;
	private double wPercentCLinePic = 0.2;
	private double hPercentCLinePic = 0.02;
	
	private double wPercentMistDevPic = 0.20;
	private double hPercentMistDevPic = 0.20;

	/**
	 * The fraction of the screen height given to each function button in onCreate.
	 */
	private double hBtnPercent = 0.1;

	private static boolean isMainFirstShow = true;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		logger.debug("onConfigChanged newLocale:" + MistingAppGlobal.CurrentLocale);
		if( null != MistingAppGlobal.CurrentLocale ){
			this.setSystemLocale(newConfig, MistingAppGlobal.CurrentLocale);
			Locale.setDefault(MistingAppGlobal.CurrentLocale);
			this.updateConfiguration(newConfig);
		}
	}
	
    public static Locale getSystemLocale(Configuration config){
        // From Android 7 (API 24) on, the first entry of the locale list is the primary locale;
        // older versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return config.getLocales().get(0);
        } else{
            return config.locale;
        }
    }

    public static void setSystemLocale(Configuration config, Locale locale){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            config.setLocale(locale);
        } else{
            config.locale = locale;
        }
    }
    
    public void updateConfiguration(Configuration config){
        // Updates the base context's resources, so later getString calls use the new locale.
        this.getBaseContext().getResources().updateConfiguration(config,
        		this.getBaseContext().getResources().getDisplayMetrics());
    }
    
	private void setLanguage(int position, LangPair l) {
		// Picking the language already in use does nothing, which also ignores selection callbacks
		// caused by rebuilding the spinner.
		if( MistingAppGlobal.CurrentLocale != null && MistingAppGlobal.CurrentLocale.getLanguage().equals(l.locale.getLanguage())){
			return;
		}
		
		Resources res = getBaseContext().getResources();
		Configuration config = res.getConfiguration();
		
		Locale locale = FunctionListActivity.getSystemLocale(res.getConfiguration());
		logger.debug("locale cfg old:" + locale + "," + MistingAppGlobal.CurrentLocale + ", new:" + l.locale + ",depLocale:" + config.locale);
		MistingAppGlobal.CurrentLocale = l.locale;
		
		// Changes the live resource configuration in place to the new locale.
		this.onConfigurationChanged(config);
		// Cleared so that command names are not kept from the previous language.
		AbstractMistingDevCmd.CmdNames = null;
		// Re-runs onCreate to inflate the layout again with strings in the new language; this also
		// re-requests permissions and reschedules the auto query.
		this.onCreate(this.savedInstanceState);
	}

	private void showVersion(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(getString(R.string.okTxt), null);
        
        EditText editText = new EditText(this);
        StringBuffer message = new StringBuffer();
        try {
			// Shows the app name, the version label and the installed versionName; if the package
			// lookup fails, the exception message is shown instead.
			message.append(this.getString(R.string.app_name)).append("\n").append(this.getString(R.string.versionDes)).append(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName).toString();
		} catch (Exception e) {
			message.append(e.getMessage());
		}
        editText.setText(message.toString());
        // make read-only
        editText.setKeyListener(null);
        
        
        editText.setBackgroundColor(this.getResources().getColor(R.color.lightBGColor));
        editText.setTextColor(this.getResources().getColor(R.color.black));
        
        
        builder.setView(editText);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(this.getResources().getColor(R.color.lightBGColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.black));
		
	}
	
	/**
	 * Always paired with addOnCheckedChangeListener around setChecked calls made by code, so
	 * changes made by the program send no device commands.
	 */
	private void removeOnCheckedChangeListener() {
		this.powerBtn.setOnCheckedChangeListener(null);
		
		this.nimbleCModeBtn.setOnCheckedChangeListener(null);
		this.simplifiedNimbleCModeBtn.setOnCheckedChangeListener(null);
		this.alwaysSprayingBtn.setOnCheckedChangeListener(null);
	}
	
	private void addOnCheckedChangeListener(){
		this.powerBtn.setOnCheckedChangeListener(this);
		
		this.nimbleCModeBtn.setOnCheckedChangeListener(this);
		this.simplifiedNimbleCModeBtn.setOnCheckedChangeListener(this);
		this.alwaysSprayingBtn.setOnCheckedChangeListener(this);
	}

	/**
	 * Non-null from the start of a batch until the main-thread handler in onCmdFinished clears it.
	 * It decides whether a "2" reply is a standalone mode change or one step of a batch.
	 */
	private MistingDevBatchCmd executingBatchCmd = null;
	
	/**
	 * monitor the option and power buttons
	 * @param buttonView
	 * @param cbChecked 
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean cbChecked) {

		MistingDevInfo devInfo = MistingAppGlobal.getApp().getNimbleDevInfo();
		MistingDevInfo advDevInfo = MistingAppGlobal.getApp().getAdvDevInfo();
		synchronized( this.buttonUILock ){
			// check radio buttons
			if( buttonView.getId() ==  R.id.alwaysSprayingButton ){
				// cbChecked is not read in this branch, so tapping a checked always-spray button
				// leaves it checked.
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(UIOptionMode_AlwaysSpaying, false);
				this.addOnCheckedChangeListener();
				
				MistingDevInfo nimbleDev = devInfo.clone();
				logger.debug("in custmode alwaysspray " + nimbleDev.getCustomizationMode() + ",0");
				if (nimbleDev.getCustomizationMode() != MistingDevInfo.CustomizationMode_DAlwaysSpray) {
					nimbleDev.setCustomizationMode(MistingDevInfo.CustomizationMode_DAlwaysSpray);
					MistingDevCmdDataFormat cmdFormat = new MistingDevCmdDataFormat(nimbleDev);
					IMistingDevCmd cmd = MistingDevCmdFactory.getFactory()
							.getCommand("2", cmdFormat, 0, this);
					cmd.setCmdExecListener(this);
					MistingAppGlobal.getApp().getExecutor().execCmd(cmd);
				}
			}
			else if ( buttonView.getId() ==  R.id.simpleCustomizationButton) {
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(UIOptionMode_SimplifedNimble, false);
				this.addOnCheckedChangeListener();
				if( !cbChecked ){
					return;
				}
			}
			else if ( buttonView.getId() ==  R.id.advCustomizationButton) {
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(UIOptionMode_Nimble, false);
				this.addOnCheckedChangeListener();
				if( !cbChecked ){
					return;
				}
			}
			else if ( buttonView.getId() == R.id.powerCtlButton ){

				// The command is built from a clone, so the shared info changes only after a
				// successful reply in onCmdFinished.
				MistingDevInfo dev = devInfo.clone();
				dev.setPower(cbChecked);
				MistingDevCmdDataFormat cmdFormat = new MistingDevCmdDataFormat(dev);
				IMistingDevCmd cmd = MistingDevCmdFactory.getFactory()
						.getCommand("1", cmdFormat, 0, this);
				cmd.setCmdExecListener(this);
				MistingAppGlobal.getApp().getExecutor().execCmd(cmd, 0);
			}
		}
	}

	/**
	 * check the button of the given UI option mode and set the others to the given state
	 * @param uiOptionMode
	 * @param b 
	 */
	private void batchSetBtnChecked(int uiOptionMode, boolean b) {
		if( uiOptionMode == UIOptionMode_AlwaysSpaying ){
			this.simplifiedNimbleCModeBtn.setChecked(b);
			this.nimbleCModeBtn.setChecked(b);
			this.alwaysSprayingBtn.setChecked(!b);
		}
		else if( uiOptionMode == UIOptionMode_SimplifedNimble ){
			this.alwaysSprayingBtn.setChecked(b);
			this.nimbleCModeBtn.setChecked(b);
			this.simplifiedNimbleCModeBtn.setChecked(!b);
		}
		else if( uiOptionMode == UIOptionMode_Nimble ){
			this.simplifiedNimbleCModeBtn.setChecked(b);
			this.alwaysSprayingBtn.setChecked(b);
			this.nimbleCModeBtn.setChecked(!b);
		}
	}

	/**
	 * on item selected
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		Object sel = parent.getSelectedItem();
		
		// parent.getSelectedItem is used rather than position, and it is cast to LangPair for the
		// language spinner.
		logger.info("Main selected:" + position + "," + id + "," + parent + "," + sel.getClass() + "," + view);
		if( parent.getId() == R.id.langSetSel ) {
			this.setLanguage(position, (LangPair)sel);
		}
	}

	private void sendConnectCmd() {
		ICmdExecutor executor = MistingAppGlobal.getApp().getExecutor();
		MistingDevInfo dev = MistingAppGlobal.getApp().getDevInfoQueryed();
		MistingDevCmdDataFormat cmdFormat = new MistingDevCmdDataFormat(dev);
		// When command "c" succeeds, onCmdFinished follows it with query "0".
		IMistingDevCmd cmd = MistingDevCmdFactory.getFactory().getCommand("c", cmdFormat, 0, this);
		cmd.setCmdExecListener(this);
		executor.execCmd(cmd);
	}

	/**
	 * on nth selected
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		logger.info("Main nothing selected:" );
		
	}

	@Override
	public void onCmdFinished(final IMistingDevCmd cmd, int batchIdx) {
		// Every reply except id "+" shows its result message.
		if( !cmd.getCmdId().equals("+") ){
			if( null == this.theToast ){
				this.theToast = Toast.makeText(this.getApplicationContext(), cmd.getResultMsg(), Toast.LENGTH_LONG);
			}
			else{
				this.theToast.setText(cmd.getResultMsg());
				this.theToast.setDuration(Toast.LENGTH_LONG);
			}
			this.theToast.show();
		}
		
		AbstractMistingDevCmd absCmd = (AbstractMistingDevCmd) cmd;
		MistingDevCmdDataFormat cmdFormat = absCmd.getMistingDevCmdDataFormat();
		final MistingDevInfo dev = absCmd.getDevInfo();
		MistingDevInfo devInfo = MistingAppGlobal.getApp().getNimbleDevInfo();
		MistingDevInfo advDevInfo = MistingAppGlobal.getApp().getAdvDevInfo();
		
		logger.debug("isNimble:" + dev.isNimbleSet() + ", executingBatchCmd:" + this.executingBatchCmd);
		logger.info("returncode is " + cmd.getReturnCode() + ", msg:" + cmd.getResultMsg() + ", bat idx:" + batchIdx);
		
		boolean batchFinished = true;
		
		if( "1".equals(cmd.getCmdId()) ){
			logger.debug("pw " + cmdFormat.getPowerStatus() + ", checked " + this.powerBtn.isChecked());
			synchronized( this.buttonUILock ){
				
				// On failure, the toggle is flipped back with its listener detached, so no second
				// power command goes out.
				if( !"0".equals(cmd.getReturnCode()) ){
					this.powerBtn.setOnCheckedChangeListener(null);
					this.powerBtn.setChecked(!this.powerBtn.isChecked());
					this.powerBtn.setOnCheckedChangeListener(this);
				}
				else{
					devInfo.setPower(dev.isPowerOn());
					advDevInfo.setPower(dev.isPowerOn());
				}
				// The mode buttons follow the power toggle as it stands after any rollback.
				this.batchSetSubBtnEnable(this.powerBtn.isChecked());
			}
		}
		else if( "2".equals(cmd.getCmdId()) && this.executingBatchCmd == null ){
			synchronized (this.buttonUILock) {
				if( !"0".equals(cmd.getReturnCode()) ){
					// rollback the operation mode
					this.removeOnCheckedChangeListener();
					this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
					this.addOnCheckedChangeListener();
				}
				else{
					this.curUIOptionMode = UIOptionMode_AlwaysSpaying;
					devInfo.setCustomizationMode(dev.getCustomizationMode());
					advDevInfo.setCustomizationMode(dev.getCustomizationMode());
				}
				
				this.batchSetSubBtnEnable(this.powerBtn.isChecked());
			}
		}
		else if("0".equals(cmd.getCmdId())){
			if( "0".equals(cmd.getReturnCode()) ){
				// The queried data replaces both shared infos, so later edits are compared against
				// what the device reported.
				sychronizeDataToUI(dev, false);
				MistingAppGlobal.getApp().setDevInfoQueryed(dev);
				
				devInfo.cloneFrom(dev);
				advDevInfo.cloneFrom(dev);
				
				this.lastAutoQuerySuccess = true;
			}
			else{
				this.lastAutoQuerySuccess = false;
			}
			// Queues the next auto query; this rescheduling keeps the loop running.
			if( this.autoQueryHandler != null ){
				this.autoQueryHandler.removeMessages(AutoQueryMessage);
				if( this.lastAutoQuerySuccess  ){
	    			this.autoQueryHandler.sendEmptyMessageDelayed(AutoQueryMessage, this.AutoQueryIntervals);
	    		}
	    		else{
	    			this.autoQueryHandler.sendEmptyMessageDelayed(AutoQueryMessage, this.AutoQueryUnsuccessIntervals);
	    		}
			}
		}
		else if( "8".equals(cmd.getCmdId()) ){
			MistingDevBatchCmd batchCmd = (MistingDevBatchCmd)cmd;
			if( "0".equals(cmd.getReturnCode()) ){
				this.removeOnCheckedChangeListener();
				
				if( dev.isNimbleSet() ){
					logger.debug("isSimplifiedNimble:" + this.isSimplifiedNimble(dev));
					if( this.isSimplifiedNimble(dev) ){
						this.curUIOptionMode = this.UIOptionMode_SimplifedNimble;
						this.batchSetBtnChecked(this.curUIOptionMode, false);
					}
					else{
						this.curUIOptionMode = this.UIOptionMode_Nimble;
						this.batchSetBtnChecked(this.curUIOptionMode, false);
					}
				}
				else{
					this.curUIOptionMode = this.UIOptionMode_Advanced;
					this.batchSetBtnChecked(this.curUIOptionMode, false);
				}
				this.addOnCheckedChangeListener();
				advDevInfo.cloneFrom(dev);
				devInfo.cloneFrom(dev);
			}
			else{
				// rollback to previous one.
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
				this.addOnCheckedChangeListener();
			}
		}
		
		if( "3".equals(cmd.getCmdId()) ){
			MistingDevWeekdaySetCmd weekdaySetCmd = (MistingDevWeekdaySetCmd)cmd;
			if( "0".equals(cmd.getReturnCode()) ){
				advDevInfo.setWeekDayStatus(weekdaySetCmd.getWeekDay(), dev.isWeekDayOn(weekdaySetCmd.getWeekDay()));
				devInfo.setWeekDayStatus(weekdaySetCmd.getWeekDay(), dev.isWeekDayOn(weekdaySetCmd.getWeekDay()));
				
				// Step ids "3", "4", "5", "6", "7", and "2" while a batch is running, read
				// executingBatchCmd, so they are expected only as batch steps. For example, if
				// getCmdSegSize() returns 11, a reply at batchIdx 3 starts step 4, and a reply at
				// batchIdx 10 ends the batch.
				if( batchIdx < this.executingBatchCmd.getCmdSegSize() - 1 ){
					MistingAppGlobal.getApp().getExecutor().execCmd(this.executingBatchCmd.getCmd(batchIdx+1), batchIdx+1);
					batchFinished = false;
				}
			}
		}
		else if("2".equals(cmd.getCmdId()) && this.executingBatchCmd != null ){
			if( "0".equals(cmd.getReturnCode()) ){
				advDevInfo.setCustomizationMode(dev.getCustomizationMode());
				devInfo.setCustomizationMode(dev.getCustomizationMode());
				if( batchIdx < this.executingBatchCmd.getCmdSegSize() - 1 ){
					MistingAppGlobal.getApp().getExecutor().execCmd(this.executingBatchCmd.getCmd(batchIdx+1), batchIdx+1);
					batchFinished = false;
				}
			}
		}
		else if( "5".equals(cmd.getCmdId()) ){
			if( "0".equals(cmd.getReturnCode()) ){
				advDevInfo.setFreqCustomizable(dev.isFreqCustomizable());
				devInfo.setFreqCustomizable(dev.isFreqCustomizable());
				if( batchIdx < this.executingBatchCmd.getCmdSegSize() - 1 ){
					MistingAppGlobal.getApp().getExecutor().execCmd(this.executingBatchCmd.getCmd(batchIdx+1), batchIdx+1);
					batchFinished = false;
				}
			}
		}
		else if( "4".equals(cmd.getCmdId())  ){
			if( "0".equals(cmd.getReturnCode()) ){
				advDevInfo.setTimeCustomizable(dev.isTimeCustomaizable());
				devInfo.setTimeCustomizable(dev.isTimeCustomaizable());
				if( batchIdx < this.executingBatchCmd.getCmdSegSize() - 1 ){
					MistingAppGlobal.getApp().getExecutor().execCmd(this.executingBatchCmd.getCmd(batchIdx+1), batchIdx+1);
					batchFinished = false;
				}
			}
		}
		else if( "6".equals(cmd.getCmdId()) ){
			MistingDevTimeSetCmd timeSetCmd = (MistingDevTimeSetCmd)cmd;
			if( "0".equals(cmd.getReturnCode()) ){
				CustomizedTime newTime = dev.getCustomziedTime(timeSetCmd.getTimeIdx());
				if( null != newTime ){
					advDevInfo.setCustomizedTime(newTime);
					devInfo.setCustomizedTime(newTime);
				}
				if( batchIdx < this.executingBatchCmd.getCmdSegSize() - 1 ){
					MistingAppGlobal.getApp().getExecutor().execCmd(this.executingBatchCmd.getCmd(batchIdx+1), batchIdx+1);
					batchFinished = false;
				}
			}
		}
		else if( "7".equals(cmd.getCmdId()) ){
			MistingDevFreqSetCmd freqSetCmd = (MistingDevFreqSetCmd)cmd;
			if( "0".equals(cmd.getReturnCode()) ){
				CustomizedFreq newFreq = dev.getCustomizedFreq(freqSetCmd.getFreqIdx());
				if( null != newFreq ){
					advDevInfo.setCustomizedFreq(newFreq);
					devInfo.setCustomizedFreq(newFreq);
				}
				if( batchIdx < this.executingBatchCmd.getCmdSegSize() - 1 ){
					MistingAppGlobal.getApp().getExecutor().execCmd(this.executingBatchCmd.getCmd(batchIdx+1), batchIdx+1);
					batchFinished = false;
				}
			}
		}
		

		// Also true for every command outside a batch, such as "0", "1" or "c". After those, the
		// UI is resynchronised too, the progress indicator is cleared and executingBatchCmd is
		// reset.
		if( batchFinished ){
			// updating the UI must happen on the main thread
			logger.debug("batch finished, attach handler into main looper.");
			new Handler(this.getMainLooper()){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					logger.debug("batch finished, handler dealing...");
					// a failed command leaves the device as the nimble info holds it
					sychronizeDataToUI("0".equals(cmd.getReturnCode()) ? dev : devInfo, true);// after all batch commands're executed, look it is temp status.
					MistingAppGlobal.getApp().setInProgress(FunctionListActivity.this, false, null);
					executingBatchCmd = null;
				}
				
			}.sendMessage(new Message());
		}

		if( "c".equals(cmd.getCmdId()) ){
			if( "0".equals(cmd.getReturnCode()) ){
				logger.info("connected BLE, query dev...");
				// After a successful connection, the device is queried at once instead of waiting
				// for the next auto-query.
				MistingDevInfo dev2 = MistingAppGlobal.getApp().getDevInfoQueryed();
				MistingDevCmdDataFormat cmdFormat2 = new MistingDevCmdDataFormat(dev2);
				IMistingDevCmd cmd2 = MistingDevCmdFactory.getFactory().getCommand("0", cmdFormat2, 0, this);
				cmd2.setCmdExecListener(this);
				MistingAppGlobal.getApp().getExecutor().execCmd(cmd2);
			}
		} 
		logger.debug("cmdFinished curUIOptionMode is:" + this.curUIOptionMode);
	}

	/**
	 * get last function activity instance
	 * @return
	 */
	public static FunctionListActivity getLastFuncActInst() {
		return lastFuncActInst;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the pending query so the handler does not send more commands with this destroyed
		// activity as their listener.
		this.checkQueryMessage(false);
	}
	
	/**
	 * on activity result
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQCODE_GPS){
			// The GPS settings result always leads to the Bluetooth enable request, whatever its
			// resultCode.
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQCODE_BLUETOOTH);
		}
		if( requestCode == REQCODE_BLUETOOTH ){

			// The device dialog opens whatever the result of the enable request is.
			this.openBluetoothDialogAndScan();
			return;
		}
		
		MistingDevInfo dev = null;
		if( data != null ){
			// The edited device info comes back under "SetDataBack"; dev stays null when there is
			// no result intent.
			dev = (MistingDevInfo) data.getSerializableExtra("SetDataBack");
		}
		
		logger.info("activity result data:" + dev);

		MistingDevInfo devInfo = MistingAppGlobal.getApp().getNimbleDevInfo();
		MistingDevInfo advDevInfo = MistingAppGlobal.getApp().getAdvDevInfo();
		
		if( requestCode == REQCODE_ShortNIMBLE ){
			if( resultCode != Activity.RESULT_OK ){
				// The toggle was already checked by onCheckedChanged, so a cancel restores the
				// toggles to the last confirmed mode.
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
				this.addOnCheckedChangeListener();
			}
			return;
		}
		
		if( requestCode == REQCODE_NIMBLE ){
			if( resultCode == Activity.RESULT_OK ){

				// The new settings are compared against the nimble info; the advanced branch below
				// compares against the advanced info instead.
				this.batchSendCustomizationCmds(dev, devInfo, UIOptionMode_Nimble);
			}
			else{
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
				this.addOnCheckedChangeListener();
			}
		}
		else if( requestCode == REQCODE_ADV ){
			if( resultCode == Activity.RESULT_OK ){
				this.batchSendCustomizationCmds(dev, advDevInfo, UIOptionMode_Advanced);
			}
			else{
				this.removeOnCheckedChangeListener();
				this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
				this.addOnCheckedChangeListener();
			}
		}
		
		
	}

	/**
	 * Builds one ordered batch from dev: mode "2", seven "3" weekday steps (parameter 0-6), "4"
	 * and "5", then one "6" for each time slot and one "7" for each frequency that differs from
	 * devCloned. Every step shares one cmdFormat built from dev. customizationMode takes a
	 * UIOptionMode value, which picks the batch class and its flag.
	 */
	protected void batchSendCustomizationCmds(MistingDevInfo dev, MistingDevInfo devCloned, int customizationMode) {
		MistingDevCmdDataFormat cmdFormat = new MistingDevCmdDataFormat(dev);

		
		MistingDevBatchCmd batchCmd = null;
		
		if( UIOptionMode_SimplifedNimble == customizationMode ){
			batchCmd = new MistingDevBatchSimplifiedCmd(cmdFormat, true);
		}
		else if( UIOptionMode_Nimble == customizationMode ){
			batchCmd = new MistingDevBatchSimplifiedCmd(cmdFormat, false);
		}
		else{
			batchCmd = new MistingDevBatchCmd(cmdFormat, true);
		}
		
		IMistingDevCmd devCmd = MistingDevCmdFactory.getFactory()
				.getCommand("2", cmdFormat, 0, this);
		devCmd.setCmdExecListener(this);
		batchCmd.addIMistingDevCmd(devCmd);
		
		for( int wday = 0; wday < 7; ++wday ){
			devCmd = MistingDevCmdFactory.getFactory()
					.getCommand("3", cmdFormat, wday/* weekday enable, disable */, this);
			devCmd.setCmdExecListener(this);
			batchCmd.addIMistingDevCmd(devCmd);
		}

		devCmd = MistingDevCmdFactory.getFactory()
				.getCommand("4", cmdFormat, 0, this);
		devCmd.setCmdExecListener(this);
		batchCmd.addIMistingDevCmd(devCmd);

		devCmd = MistingDevCmdFactory.getFactory()
				.getCommand("5", cmdFormat, 0, this);
		devCmd.setCmdExecListener(this);
		batchCmd.addIMistingDevCmd(devCmd);
		
		int maxHCnt = 0;
		if( dev.isTimeCustomaizable() ){
			// count of time settings
			maxHCnt = dev.getCustomizationTimeSize();
			logger.debug("timeset cnt:" + maxHCnt);

			CustomizedTime dt, ot;
			for( int idx = 0; idx < dev.getMaxCustomizationTimeSize(); ++idx ){
				dt = dev.getCustomziedTime(idx);
				ot = devCloned.getCustomziedTime(idx);
				logger.debug("timeset " + idx + "new=" + dt + ",old=" + ot);
				// A slot is skipped when both sides are null or the new one equals the old one. A
				// slot that is null in dev but present in devCloned is still sent. For example,
				// with four slots where only slot 1 changed, a single "6" step with index 1 is
				// added.
				if( (dt == null && ot == null) || ( dt != null && dt.equals(ot) ) ){
					continue;
				}
				devCmd = MistingDevCmdFactory.getFactory()
						.getCommand("6", cmdFormat, idx/* time seq no */, this);
				devCmd.setCmdExecListener(this);
				batchCmd.addIMistingDevCmd(devCmd);
			}
		}
		
		
		if( dev.isFreqCustomizable() ){
			// count of freq settings
			int maxFCnt = dev.getCustomizationFreqSize();
			logger.debug("freqset cnt:" + maxFCnt);

			CustomizedFreq df, of;
			for( int idx = 0; idx < dev.getMaxCustomizationFreqSize(); ++idx ){
				df = dev.getCustomizedFreq(idx);
				of = devCloned.getCustomizedFreq(idx);
				logger.debug("freqset " + idx + "new=" + df + ",old=" + of);
				if( (df == null && of == null) || ( df != null && df.equals(of) ) ){
					continue;
				}
				devCmd = MistingDevCmdFactory.getFactory()
						.getCommand("7", cmdFormat, idx/* freq seq no */, this);
				devCmd.setCmdExecListener(this);
				batchCmd.addIMistingDevCmd(devCmd);
			}
		}
		
		batchCmd.setCmdExecListener(this);
		logger.info("start exec batch cmd:" + batchCmd);
		// Set before the first step starts, so its reply is treated as a batch step; later steps
		// are started from onCmdFinished.
		this.executingBatchCmd = batchCmd;
		MistingAppGlobal.getApp().getExecutor().execCmd(batchCmd.getCmd(0), 0);
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		logger.debug("onTouch view idx:" + v + ",e:" + event);

		// Returning false leaves the event for the view's own handling.
		return false;
	}
	
	/**
	 * enable/disable sub button
	 * @param b
	 */
	private void batchSetSubBtnEnable(boolean b) {
		this.alwaysSprayingBtn.setEnabled(b);
		this.simplifiedNimbleCModeBtn.setEnabled(b);
		this.nimbleCModeBtn.setEnabled(b);
	}

	@Override
	protected void onPause() {
		super.onPause();
		logger.info("main paused");
		// Paired with onResume, which restarts the loop unless the BLE dialog is showing.
		this.checkQueryMessage(false);
	}
	
	@Override
	public void onChildViewAdded(View parent, View child) {
		// The child is cast to CheckedTextView, so this listener only fits views whose children
		// are CheckedTextViews.
		logger.info("add txt:" + ((CheckedTextView)child).getText() + ", selectedTimes:" + this.hierachySelectedTimes);
		
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		logger.info("remove txt:" + ((CheckedTextView)child).getText());
	}

	
	/**on BLE scan found**/
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		logger.debug("found a ble dev:" + device.getName() + "," +device.getAddress() + "," + device.getType() +", " + rssi);
		// Only devices whose type is exactly DEVICE_TYPE_LE are kept; classic and dual-mode
		// devices are skipped.
		if( device.getType() != BluetoothDevice.DEVICE_TYPE_LE ){
			return;
		}
		ICmdExecutor executor = MistingAppGlobal.getApp().getExecutor();
		Set<BluetoothDevice> devs =  executor.getDevices();
		if( null == devs ){
			// A LinkedHashSet keeps the discovery order, and, since BluetoothDevice equality is by
			// address, each device is listed once across repeated scan callbacks.
			devs = new LinkedHashSet<BluetoothDevice>();
			executor.setDevices(devs);
		}
		
		devs.add(device);
	}

	private void openBluetoothDialogAndScan() {
		BluetoothDevice bluetoothDev = MistingAppGlobal.getApp().getExecutor().getSelectedDevice();
		Set<BluetoothDevice> devs = MistingAppGlobal.getApp().getExecutor().getBluetoothDevices();

		logger.debug("openBluetoothDialog:" + devs);
		List<BluetoothDevice> devList = null;
		
		if( devs != null ){
			// Copied into a list so the dialog can report the pick by index; when the executor has
			// no set, the dialog gets null.
			devList = new ArrayList<BluetoothDevice>();
			devList.addAll(devs);
		}
		
		// show the dialog
		this.bleDialog = new BluetoothDialog(this, devList, bluetoothDev);
		this.bleDialog.show();
		
		// Queries are paused while the dialog is open; the dialog callbacks resume them.
		this.checkQueryMessage(false);
	}

	public void enableBluetoothSelection(boolean b) {
		this.blueToothBtn.setEnabled(b);
	}

	@Override
	public void onCmdStarting(IMistingDevCmd cmd, int batchIdx) {
		if( null == cmd ){
			return;
		}
		if( "c".equals(cmd.getCmdId()) ){
			MistingAppGlobal.getApp().setInProgress(FunctionListActivity.getLastFuncActInst(), true, this.getResources().getString(R.string.connecting));
		}
		else{
			// The progress text gets a 1-based step suffix when the sequence number is not
			// negative. For example, seqNo 2 shows "name-3", while seqNo -1 shows just the name.
			String segDesc = cmd.getSeqNo() < 0 ? "" : "-" + (cmd.getSeqNo() + 1);
			MistingAppGlobal.getApp().setInProgress(FunctionListActivity.getLastFuncActInst(), true, cmd.getCmdName() + segDesc);
		}
	}

	@Override
	public void onConnected() {
		// The selected state tells the touch listener in onCreate which pressed image to show.
		this.blueToothBtn.setSelected(true);
		this.blueToothBtn.setBackgroundResource(R.drawable.bluetooth_on);
	}

	@Override
	public void onDisconnected() {
		this.blueToothBtn.setSelected(false);
		this.blueToothBtn.setBackgroundResource(R.drawable.bluetooth_off);
	}

	/**
	 * Builds the simplified nimble shape that isSimplifiedNimble recognises: every weekday on, one
	 * slot 00:00-23:59 and one frequency with the chosen work and pause times, with every other
	 * slot and frequency disabled. The loops start at index 1 so the new entry stays enabled.
	 * Comparing against the nimble info means only changed slots and frequencies are sent.
	 */
	private void simplifiedNimbleWFSelected(int workTime, int pauseTime) {
		MistingDevInfo devInfo = MistingAppGlobal.getApp().getNimbleDevInfo();

		MistingDevInfo simpleDev = devInfo.clone();
		for( int wday= 0; wday < 7; ++wday ){
			simpleDev.setWeekDayStatus(wday, true);
		}
		simpleDev.setCustomizationMode(MistingDevInfo.CustomizationMode_DNimbleSet);
		simpleDev.setTimeCustomizable(true);
		CustomizedTime newFTime = new CustomizedTime();
		newFTime.seqNum = 0;
		newFTime.enabled = true;
		newFTime.setFromHour(0);newFTime.setFromMin(0);
		newFTime.setToHour(23);newFTime.setToMin(59);
		simpleDev.setCustomizedTime(newFTime);
		for( int idx = 1; idx < simpleDev.getCustomizationTimeSize(); ++idx ){
			CustomizedTime t = simpleDev.getCustomziedTime(idx);
			if( null != t ){
				t.setEnabled(false);
			}
		}
		simpleDev.setFreqCustomizable(true);
		CustomizedFreq f = new CustomizedFreq();
		f.workTime = workTime; f.pauseTime = pauseTime;
		f.seqNum = 0;
		f.enabled = true;
		simpleDev.setCustomizedFreq(f);
		
		for( int idx = 1; idx < simpleDev.getCustomizationFreqSize(); ++idx ){
			CustomizedFreq t = simpleDev.getCustomizedFreq(idx);
			if( null != t ){
				t.setEnabled(false);
			}
		}
		this.batchSendCustomizationCmds(simpleDev, devInfo, UIOptionMode_SimplifedNimble);
	}

	private void bleSelected(int selIdx, BluetoothDevice btDev) {
		// Read before the new index is stored, so a change of selection can be detected.
		int oldSelIdx = MistingAppGlobal.getApp().getExecutor().getSelectedDevIndex();
		if( null != btDev  ){
			MistingAppGlobal.getApp().getExecutor().setSelectedDevIndex(selIdx);
			BluetoothDevice selDevInExec = MistingAppGlobal.getApp().getExecutor().getSelectedDevice();
			
			logger.info("selIdx:" + selIdx + ", selDevInExecutor:" + selDevInExec.getName() + ":" + selDevInExec + ", uiSelDev:" + btDev.getName() + ":" + btDev);
			
			bluetoothSelView.setText(MistingAppGlobal.nameBLEIncaseEmpty(selDevInExec.getName()));
            // Connects only on a new pick or when not connected; picking the same device while
            // connected sends nothing.
            if( oldSelIdx != selIdx || !MistingAppGlobal.getApp().getExecutor().isConnected() ){
            	this.sendConnectCmd();
            }
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCfgSelected(Dialog curDialog, Properties pCfg) {
        if( curDialog == null ){
        	return;
        }
        
        // Dispatches on the exact dialog class, so a subclass of either dialog matches neither
        // branch. The Properties values must be Integers under the keys read here, or the casts
        // fail.
        if( curDialog.getClass().equals(WorkFreqDialog.class) ){
        	this.simplifiedNimbleWFSelected((Integer)pCfg.get(MistingAppConstants.Key_WorkTime),(Integer)pCfg.get(MistingAppConstants.Key_PauseFreq));
        }
        else if( curDialog.getClass().equals(BluetoothDialog.class) ){
        	BluetoothDevice btDev = (BluetoothDevice)pCfg.get(MistingAppConstants.Key_SelectBluetoothDev);
        	this.bleSelected((Integer)pCfg.get(MistingAppConstants.Key_SelectedIndex), btDev);
        }
        
        // Queries resume for both dialog types, paired with the pause made when the dialog opened.
        this.checkQueryMessage(true);
	}

	@Override
	public void onCfgCanceled(Dialog curDialog) {
        if( curDialog == null ){
        	return;
        }
        
        // onCheckedChanged had already checked the simplified toggle, so cancelling the frequency
        // dialog restores the last confirmed mode.
        if( curDialog.getClass().equals(WorkFreqDialog.class) ){
			this.removeOnCheckedChangeListener();
			this.batchSetBtnChecked(this.curUIOptionMode - UIOptionMode_AlwaysSpaying, false);
			this.addOnCheckedChangeListener();
        }
        
        this.checkQueryMessage(true);
	}
}
