/*
 * Application object that sets up logging, binds the Bluetooth LE command service and holds
 * app-wide state. The constructor configures logback from a classpath XML file and sets the static
 * logger. onCreate records the instance in defaultApp and binds MistingBLEServiceExecutor; the
 * connection callback stores that service as the ICmdExecutor and registers broadcast receivers.
 * Per-device settings live in three maps keyed by the selected device's address and are created on
 * first lookup. The class also throttles rapid clicks and manages a single shared progress dialog.
 */
package com.welretro.mistingapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MistingAppGlobal extends Application {
	
	/**
	 * Broadcast actions registered for the service's BLE receiver in onServiceConnected;
	 * EXTRA_DATA is the matching extra key.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.welretro.mistingapp.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.welretro.mistingapp.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.welretro.mistingapp.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.welretro.mistingapp.ble.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.welretro.mistingapp.ble.EXTRA_DATA";
    public static final String ACTION_NO_MISTINGDEV_SERVICE = "com.welretro.mistingapp.ble.ACTION_NO_MISTINGDEV_SERVICE";
    public static final String ACTION_BLE_ERROR = "com.welretro.mistingapp.ble.ACTION_NO_BLE_133ETC";
    
    public static final String PKG_NAME = "com.welretro.mistingapp.ble";

	/**
	 * Time of the last click accepted by isTooFastClick; it starts at 0, so the first call is
	 * always accepted.
	 */
	private static long lastClickTime;  
	 
	/**
	 * Set in onCreate; getApp and the device-info methods read it, so they need onCreate to have
	 * run.
	 */
	private static MistingAppGlobal defaultApp;
	
	public static LoggerFactory loggerFactory;

    public static Logger logger;

    /**
     * Read by HelpActivity to choose the language folder of the help file.
     */
    public static Locale CurrentLocale;
	
	private ICmdExecutor executor;
    
    public static BluetoothReceiver bReceiver;
    public static BroadcastReceiver newBLEReceiver;
    
    /**
     * Pixel size used by HelpActivity for the back button and to reserve height around the help
     * page.
     */
    public static int AppLogoWidth = 40;
    public static int AppLogoHeight = 40;
    
    private boolean inProgress = false;
    
    /**
     * Map key used for device settings whenever there is no executor or no selected device.
     */
    public static final String NoDevSelectedDevInfoKey = "__noBltDevSelected__";
    
    /**
     * Three separate settings stores keyed by device address; their getters create a default entry
     * on a miss, so they never return null.
     */
    private Map<String, MistingDevInfo> nimbleDevInfoes = new HashMap<String, MistingDevInfo>();
    private Map<String, MistingDevInfo> advDevInfoes = new HashMap<String, MistingDevInfo>();
    private Map<String, MistingDevInfo> devInfoesQueryed = new HashMap<String, MistingDevInfo>();

    private Activity activityOfProgress = null;
    
    /**
     * At most one progress dialog exists at a time; setInProgress creates, updates and dismisses
     * it.
     */
    private ProgressDialog inProgressDialog = null;

    private BluetoothAdapter.LeScanCallback bleCallBack;

    public BluetoothAdapter.LeScanCallback getBleCallBack() {
        return bleCallBack;
    }

    /**
     * Returns true when less than MIN_CLICK_DELAY_TIME has passed since the last accepted click.
     * Rejected clicks do not move lastClickTime: if the last accepted click was at 1000 ms, a
     * click at 1500 ms is too fast, while one at 1800 ms is accepted and becomes the new
     * reference.
     */
    public static boolean isTooFastClick() {  
        long curClickTime = System.currentTimeMillis();  
        Log.i("curClickTime", curClickTime + ">>>"+ (curClickTime - lastClickTime));  
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {  
            lastClickTime = curClickTime;  
            return false;  
        }  
        return true;  
    }  
	
	private static final long MIN_CLICK_DELAY_TIME = 800L;  
	
    public boolean isGPSSupported() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
         return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }  
	
	public boolean isBleSupported(){
		PackageManager pm = super.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public static MistingAppGlobal getApp(){
		return defaultApp;
	}
	
    /**
     * Without the BLE feature it falls back to the default adapter; otherwise it asks
     * BluetoothManager through getApp(), which needs defaultApp to be set by onCreate.
     */
    @TargetApi(18) 
	public BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter adapter = null;
		if(!isBleSupported()){
			adapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) MistingAppGlobal.getApp().getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
		}
		
		return adapter;
	}

	
	/**
	 * Runs before onCreate, so the static logger exists by the time onCreate and the service
	 * callback use it. A logback configuration error is logged and startup continues; the stream
	 * is closed in finally either way.
	 */
	public MistingAppGlobal() {
    	Log.e("Init", loggerFactory + ", sysprop:" + System.getProperties());
    	LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
    	JoranConfigurator configurator= new JoranConfigurator();
    	InputStream is = MistingAppGlobal.class.getResourceAsStream("/com/welretro/mistingapp/SLF4JLogCfg.xml");
    	try {
			configurator.setContext(context) ;
			configurator.doConfigure(is);
		} catch (JoranException e) {
			Log.e("main app", "config logger error", e);
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
    	logger = LoggerFactory.getLogger(MistingAppGlobal.class);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		defaultApp = this;

        logger.info("binding services...");
		// Binding is asynchronous: executor stays null until onServiceConnected runs, so callers
		// of getExecutor must handle null.
		Intent gattServiceIntent = new Intent(this, MistingBLEServiceExecutor.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		// The hook calls onTerminate at JVM shutdown so the service is unbound and the receivers
		// and executor are released.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if(defaultApp != null){
					defaultApp.onTerminate();					
				}
			}
		});
	}
	
	/**
	 * Uses the selected device's address, or NoDevSelectedDevInfoKey when there is no executor or
	 * no selection, and delegates to the keyed lookup.
	 */
	public MistingDevInfo getNimbleDevInfo(){
		
		ICmdExecutor cmdExecutor = defaultApp.getExecutor();
		logger.debug("MistingAppGlobal getNimbleDevInfo(): executor:" + executor);
		BluetoothDevice blueToothDev = cmdExecutor == null ? null : cmdExecutor.getSelectedDevice();
		String devAddr = blueToothDev == null ? NoDevSelectedDevInfoKey : blueToothDev.getAddress();
		
		return getNimbleDevInfo(devAddr);
		
	}
	
	public MistingDevInfo getNimbleDevInfo(final String devAddr){
		MistingDevInfo devInfo = defaultApp.nimbleDevInfoes.get(devAddr);
		
		if(devInfo == null) {
			// A new address starts with MistingDevInfo(4, 1) and is stored, so later calls for the
			// same address return and mutate that same object.
			devInfo = new MistingDevInfo(4, 1);
			devInfo.setDeviceId(devAddr);

			defaultApp.nimbleDevInfoes.put(devAddr, devInfo);
		}

		return devInfo;
	}

	/**
	 * Stores under the currently selected device's key and replaces any entry there; selecting
	 * another device first changes which entry is written.
	 */
	public void setNimbleDevInfo(MistingDevInfo nimbleDevInfo){
        BluetoothDevice blueToothDev = defaultApp.getExecutor() == null ? null : defaultApp.getExecutor().getSelectedDevice();
        String devAddr = blueToothDev == null ? NoDevSelectedDevInfoKey : blueToothDev.getAddress();

		defaultApp.nimbleDevInfoes.put(devAddr, nimbleDevInfo);
	}
	
	public MistingDevInfo getAdvDevInfo(){
		
		BluetoothDevice blueToothDev = defaultApp.getExecutor() == null ? null : defaultApp.getExecutor().getSelectedDevice();
		String devAddr = blueToothDev == null ? NoDevSelectedDevInfoKey : blueToothDev.getAddress();
		
		return getAdvDevInfo(devAddr);
		
	}
	
	public MistingDevInfo getAdvDevInfo(final String devAddr){
		MistingDevInfo devInfo = defaultApp.advDevInfoes.get(devAddr);
		
		if(devInfo == null) {
			// Advanced settings default to MistingDevInfo(10, 10), as the devInfoesQueryed entries
			// below do, unlike the nimble default of (4, 1).
			devInfo = new MistingDevInfo(10, 10);
            devInfo.setDeviceId(devAddr);

			defaultApp.advDevInfoes.put(devAddr, devInfo);
		}

		return devInfo;
	}

    public void setAdvDevInfo(MistingDevInfo advDevInfo){
        BluetoothDevice blueToothDev = defaultApp.getExecutor() == null ? null : defaultApp.getExecutor().getSelectedDevice();
        String devAddr = blueToothDev == null ? NoDevSelectedDevInfoKey : blueToothDev.getAddress();

        defaultApp.advDevInfoes.put(devAddr, advDevInfo);
    }
	
	/**
	 * Same key resolution as getNimbleDevInfo, applied to devInfoesQueryed.
	 */
	public MistingDevInfo getDevInfoQueryed(){
		
		BluetoothDevice blueToothDev = defaultApp.getExecutor() == null ? null : defaultApp.getExecutor().getSelectedDevice();
		String devAddr = blueToothDev == null ? NoDevSelectedDevInfoKey : blueToothDev.getAddress();
		
		return getDevInfoQueryed(devAddr);
		
	}
	
	public MistingDevInfo getDevInfoQueryed(final String devAddr){
		MistingDevInfo devInfo = defaultApp.devInfoesQueryed.get(devAddr);
		
		if(devInfo == null) {
			devInfo = new MistingDevInfo(10, 10);
            devInfo.setDeviceId(devAddr);

			defaultApp.devInfoesQueryed.put(devAddr, devInfo);
		}

		return devInfo;
	}

    public void setDevInfoQueryed(MistingDevInfo devInfoQueryed){
        BluetoothDevice blueToothDev = defaultApp.getExecutor() == null ? null : defaultApp.getExecutor().getSelectedDevice();
        String devAddr = blueToothDev == null ? NoDevSelectedDevInfoKey : blueToothDev.getAddress();

        defaultApp.devInfoesQueryed.put(devAddr, devInfoQueryed);
    }
	
	public ICmdExecutor getExecutor() {
		return executor;
	}

	/**
	 * Substitutes "?BLE?" for a null or whitespace-only device name; e.g. "  " becomes "?BLE?",
	 * while "Pump" is returned unchanged.
	 */
	public static String nameBLEIncaseEmpty(String name){
		if(name == null || "".equals(name.trim())) return "?BLE?"; else return name;
	}
	
	public void setExecutor(ICmdExecutor executor) {
		this.executor = executor;
	}

	
	/**
	 * Unbinds first, then unregisters any receivers still set, and stops the executor before
	 * calling cleanAll and dropping the reference.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		unbindService(mServiceConnection);
		
		if(bReceiver != null) {
            unregisterReceiver(bReceiver);
        }

        if(newBLEReceiver != null){
            unregisterReceiver(newBLEReceiver);
        }
		
		if(executor != null) {
			executor.stopRun();
			executor.cleanAll();
			executor = null;
		}
		 

	}
	
	public static LoggerFactory getLoggerFactory(){
		return loggerFactory;
	}


    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // The binder must be a MistingBLEServiceExecutor.LocalBinder. The service it returns
        // serves both as the app's ICmdExecutor and as the source of the BLE broadcast receiver.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            executor = ((MistingBLEServiceExecutor.LocalBinder) service).getService();
            MistingBLEServiceExecutor serviceConn = (MistingBLEServiceExecutor)executor;
            logger.info("onServiceConnected MistingBLEServiceExecutor:" + executor);
            try{
                bReceiver = new BluetoothReceiver();
                // With BLE, adapter state changes go to bReceiver, and the GATT, UUID,
                // missing-service and error actions go to the service's receiver. Without BLE,
                // bReceiver alone also receives bond-state and name changes.
                if (MistingAppGlobal.this.isBleSupported()) {
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    registerReceiver(bReceiver, filter);

                    newBLEReceiver = serviceConn.getBLEBroadcastReceiver();
                    filter = new IntentFilter(ACTION_GATT_CONNECTED);
                    filter.addAction(ACTION_GATT_DISCONNECTED);
                    filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
                    filter.addAction(ACTION_DATA_AVAILABLE);
                    filter.addAction(BluetoothDevice.ACTION_UUID);
                    filter.addAction(MistingAppGlobal.ACTION_NO_MISTINGDEV_SERVICE);
                    filter.addAction(MistingAppGlobal.ACTION_BLE_ERROR);
                    registerReceiver(newBLEReceiver, filter);

                } else{
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
                    registerReceiver(bReceiver, filter);
                }
            }catch(Exception e){
                // A failure while registering is logged here; executor stays set either way.
                logger.error("error onServiceConnected:", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Each receiver field is nulled after it is unregistered so onTerminate does not
            // unregister it a second time.
            executor = null;
            if(newBLEReceiver != null){
                unregisterReceiver(newBLEReceiver);
                newBLEReceiver = null;
            }
            if(bReceiver != null) {
                unregisterReceiver(bReceiver);
                bReceiver = null;
            }
        }
    };


    /**
     * With progress true, the first call shows a non-cancelable dialog on the given activity, and
     * later calls only replace its message with desc. With progress false, the dialog is dismissed
     * and cleared so the next true call builds a new one. The activity is used only when the
     * dialog is created.
     */
    public void setInProgress(final Activity activity, final boolean progress, final String desc) {

        this.inProgress = progress;
        this.activityOfProgress = activity;
        logger.debug("setting in progress:" + progress + ",[" + desc + "]");
        if(progress) {
            if(inProgressDialog == null) {
                inProgressDialog = ProgressDialog.show(activity, "", desc);
                inProgressDialog.setCancelable(false);
                // Reaches the dialog's root layout through the window's content frame so the
                // platform progress and message views can be found by their standard ids.
                View contentView = ((ViewGroup)inProgressDialog.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);

                View progressView = contentView.findViewById(android.R.id.progress);
                View messageView = contentView.findViewById(android.R.id.message);
                logger.debug("messageView : " + messageView);

                if (messageView != null){
                    ((TextView) messageView).setTextColor(Color.WHITE);
                }


                // make the progress view and all its ancestors transparent
                while(progressView != null) {
                    progressView.setBackgroundColor(Color.TRANSPARENT);
                    // The walk stops once getParent returns something that is not a View, which is
                    // the window's view root.
                    ViewParent parent = progressView.getParent();
                    if (parent instanceof View)
                        progressView = (View)parent;
                    else  progressView = null;
                }
            } else {
                View messageView = ((ViewGroup)inProgressDialog.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
                messageView = messageView.findViewById(android.R.id.message);
                logger.debug("no null progress dialog, messageView : " + messageView);
                ((TextView)messageView).setText(desc);
            }
        } else{
            if(inProgressDialog != null){
                inProgressDialog.hide();
                inProgressDialog.dismiss();
                // Clearing the field is what makes the next call with progress true create a fresh
                // dialog.
                inProgressDialog = null;
            }

        }
    }
}
