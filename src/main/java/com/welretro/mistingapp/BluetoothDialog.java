/*
 * Shows a dialog that lists Bluetooth devices and returns the user's choice. While the dialog is
 * visible it runs a repeating low-energy scan. A main-thread handler ticks every 333 ms through a
 * six-step cycle: it starts the scan at step 0, animates the dots on the label, and stops the scan
 * at step 5. Each device found during the scan is added both to the shared device list and to the
 * picker. OK and Cancel first dismiss the dialog and then report to the parent activity, but only
 * when the parent implements MistingCfgListener.
 */
package com.welretro.mistingapp;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretro.mistingapp2.R;
import com.welretro.widget.PickerScrollView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothDialog extends Dialog
        implements View.OnClickListener, BluetoothAdapter.LeScanCallback,
        MistingAppConstants {
    protected TextView bluetoothView;
    protected View contentView;

    protected BluetoothDevice initBluetooth;
    protected FunctionListActivity mainFunParent;

    /**
     * Never null after the constructor runs. A list passed in by the caller is used as it is, so
     * devices found by onLeScan are appended to the caller's list as well.
     */
    protected List<BluetoothDevice> bluetoothDevices;
    protected PickerScrollView bluetoothOptions;
    protected Handler scanHandler;
    /**
     * Current step of the scan cycle, kept in the range 0..5 by the modulo at the end of
     * handleMessage.
     */
    protected int scanTimeSelect = 0;
    protected Button selectBtn;
    protected Button cancelBtn;

    protected LinearLayout selectContent;
    protected LinearLayout topNull;
    protected LinearLayout topRound;
    protected LinearLayout selectHeadBtns;
    protected LinearLayout selectLabels;
    protected LinearLayout selectBottom;

    protected MistingCfgListener cfgListener;
    public static Logger logger;

    static {
        MistingAppGlobal.getLoggerFactory();
        logger = LoggerFactory.getLogger(BluetoothDialog.class);
    }

    /**
     * Set to true on each onStart. While it is false, a tick that still arrives only reposts
     * itself and does nothing else.
     */
    protected boolean toScan = true;

    /**
     * A null device list is replaced by an empty one. If the parent does not implement
     * MistingCfgListener, cfgListener stays null, and OK or Cancel then only dismiss the dialog.
     */
    public BluetoothDialog(FunctionListActivity mainFunParent, List<BluetoothDevice> bluetoothDevices,
                           BluetoothDevice initBluetooth) {
        super(mainFunParent, R.style.DialogTheme);
        this.mainFunParent = mainFunParent;
        this.initBluetooth = initBluetooth;
        this.bluetoothDevices = bluetoothDevices;
        if (this.bluetoothDevices == null)
            this.bluetoothDevices = new LinkedList<>();

        if (mainFunParent instanceof MistingCfgListener) {
            cfgListener = (MistingCfgListener) mainFunParent;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logger.debug("bluetoothDialog on start");
        toScan = true;

        if (scanHandler == null) {
            // Cycles through six steps: starts the LE scan at step 0, animates the dots, stops the scan at step 5
            scanHandler = new Handler(getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // The tick is reposted before the early returns. This keeps the cycle alive
                    // while the adapter is disabled, so scanning resumes on its own once the
                    // adapter is enabled again. At 333 ms per step, a scan started at step 0 runs
                    // for about 5 × 333 = 1665 ms until step 5. It then pauses for one tick, about
                    // 333 ms, before step 0 restarts it.
                    scanHandler.sendEmptyMessageDelayed(Message_ScanBLETimer, 333);
                    if (!toScan)
                        return;
                    BluetoothAdapter bluetoothAdapter = MistingAppGlobal.getApp().getBluetoothAdapter();
                    if (!bluetoothAdapter.isEnabled())
                        return;
                    switch (scanTimeSelect) {
                        case 0:
                            bluetoothView.setText(
                                    String.format("%s.     ", getContext().getResources().getString(R.string.bluetoothBtnTxt)));
                            logger.debug("bluetooth dialog, startScan:" + scanTimeSelect);
                            bluetoothAdapter.startLeScan(BluetoothDialog.this);
                            break;
                        case 1:
                            bluetoothView.setText(
                                    String.format("%s..    ", getContext().getResources().getString(R.string.bluetoothBtnTxt)));
                            break;
                        case 2:
                            bluetoothView.setText(
                                    String.format("%s...   ", getContext().getResources().getString(R.string.bluetoothBtnTxt)));
                            break;
                        case 3:
                            bluetoothView.setText(
                                    String.format("%s....  ", getContext().getResources().getString(R.string.bluetoothBtnTxt)));
                            break;
                        case 4:
                            bluetoothView.setText(
                                    String.format("%s..... ", getContext().getResources().getString(R.string.bluetoothBtnTxt)));
                            break;
                        case 5:
                            bluetoothView.setText(
                                    String.format("%s......", getContext().getResources().getString(R.string.bluetoothBtnTxt)));
                            logger.debug("bluetooth dialog, stopScan:" + scanTimeSelect);
                            bluetoothAdapter.stopLeScan(BluetoothDialog.this);
                            break;
                        default:
                            break;
                    }
                    scanTimeSelect = (scanTimeSelect + 1) % 6;
                }
            };
        }
        // Each onStart posts one more Message_ScanBLETimer; onStop's removeMessages ends every chain.
        scanHandler.sendEmptyMessageDelayed(Message_ScanBLETimer, 333);
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.debug("bluetoothDialog on stop");
        // The pending tick is removed before toScan is cleared, so no step runs after this point.
        // The scan is stopped here in case the dialog closes in the middle of a cycle, between
        // steps 0 and 5.
        scanHandler.removeMessages(Message_ScanBLETimer);
        toScan = false;
        BluetoothAdapter bluetoothAdapter = MistingAppGlobal.getApp().getBluetoothAdapter();
        if (bluetoothAdapter.isEnabled())
            bluetoothAdapter.stopLeScan(BluetoothDialog.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentView = View.inflate(getContext(), R.layout.bluetooth_sel_layout, null);

        setContentView(contentView);
        getWindow().setWindowAnimations(R.style.DialogTheme_Animation);

        bluetoothView = findViewById(R.id.bluetoothView);
        selectBtn = findViewById(R.id.okBtn);
        cancelBtn = findViewById(R.id.cancelBtn);
        selectBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        selectContent = findViewById(R.id.selectContent);
        topNull = findViewById(R.id.topNull);
        topRound = findViewById(R.id.topRound);
        selectHeadBtns = findViewById(R.id.selectHeadBtns);
        selectLabels = findViewById(R.id.selectLabels);
        selectBottom = findViewById(R.id.selectBottom);

        // Every row height is a multiple of base, which is one 64.5th of the display height. For a
        // 1920 px display, base = (int)(1920 / 64.5) = 29, giving rows of 464, 1160, 29, 87, 87
        // and (int)(1.5 × 29) = 43 px. The multipliers 16 + 40 + 1 + 3 + 3 + 1.5 add up to 64.5,
        // so together these rows span about the full display height.
        int heigth = getContext().getResources().getDisplayMetrics().heightPixels;
        int base = (int) (heigth / 64.5);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 16 * base);
        selectContent.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40 * base);
        topNull.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1 * base);
        topRound.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3 * base);
        selectHeadBtns.setLayoutParams(layoutParams);
        // The head-buttons row and the labels row share one LayoutParams object, so both get 3 ×
        // base.
        selectLabels.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.5 * base));
        selectBottom.setLayoutParams(layoutParams);

        bluetoothOptions = findViewById(R.id.bluetoothOptions);
        List<PickerScrollView.PickerData> itemNames = new ArrayList<>();

        // Stays at -1 when initBluetooth is null or is not in the list, and in that case the
        // picker keeps its default selection.
        int selctedIndex = -1;
        logger.debug("BluetoothDialog onCreate:" +
                (initBluetooth == null ? "NullBle" : initBluetooth.getName()) + ":" + initBluetooth + ", bles:" + bluetoothDevices);
        if (bluetoothDevices != null) {
            for (int i = 0; i < bluetoothDevices.size(); i++) {
                PickerScrollView.PickerData pickerData = new PickerScrollView.PickerData();
                pickerData.dataVal = bluetoothDevices.get(i);
                pickerData.textVal = MistingAppGlobal.nameBLEIncaseEmpty(bluetoothDevices.get(i).getName());
                // Matching uses BluetoothDevice.equals, which compares device addresses. A device
                // that comes back with a different name is therefore still selected.
                if (pickerData.dataVal != null && pickerData.dataVal.equals(initBluetooth)) {
                    selctedIndex = i;
                }
                itemNames.add(pickerData);
            }
            bluetoothOptions.setData(itemNames);
        }

        logger.debug("BluetoothDialog, init bluetooth:" +
                (initBluetooth == null ? "NullBle" : initBluetooth.getName()) + ":" + initBluetooth + ". index:" + selctedIndex);
        if (selctedIndex != -1)
            bluetoothOptions.setSelected(selctedIndex);


        // Cancels only on the key-up of the first Back press, ignoring key repeats. Returning
        // false lets the dialog's default Back handling run as well.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (event.getRepeatCount() == 0) {
                                onCanceled();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The dialog is dismissed before the listener is notified, so the listener sees a dialog that
     * is already closed.
     */
    private void onCanceled() {
        this.dismiss();
        if (cfgListener != null)
            cfgListener.onCfgCanceled(this);
    }

    /**
     * Reports the selection as a Properties object. Key_SelectedIndex holds the position of the
     * picked device in bluetoothDevices, or -1 when nothing is picked or the device is not found.
     * Key_SelectBluetoothDev is set only when the picker returns an item.
     */
    private void onOk() {
        this.dismiss();
        if (cfgListener != null) {
            Properties sel = new Properties();
            PickerScrollView.PickerData pickerData = bluetoothOptions.getSelectedData();
            logger.info("selected ble:" + pickerData + ", deves:" + bluetoothDevices);
            int selIndex = -1;
            if (pickerData != null && pickerData.dataVal != null && bluetoothDevices != null)
                for (int j = 0; j < bluetoothDevices.size(); j++) {
                    if (pickerData.dataVal.equals(bluetoothDevices.get(j))) {
                        selIndex = j;
                        break;
                    }
                }
            if (pickerData != null)
                sel.put(Key_SelectBluetoothDev, pickerData.dataVal);
            sel.put(Key_SelectedIndex, Integer.valueOf(selIndex));
            cfgListener.onCfgSelected(this, sel);
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.okBtn == v.getId()) {
            onOk();
        } else if (R.id.cancelBtn == v.getId()) {
            onCanceled();
        } else {
            logger.error("unknow view id in BluetoothDialog");
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Every scan result is passed on to the parent before any filtering, including duplicates
        // and devices that are not LE.
        if (mainFunParent != null)
            mainFunParent.onLeScan(device, rssi, scanRecord);
        // Only devices of type DEVICE_TYPE_LE reach the list and the picker. Classic and dual-mode
        // devices are dropped here.
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
            return;
        // The list and the picker keep each device once, in the order found.
        if (bluetoothDevices.contains(device))
            return;
        bluetoothDevices.add(device);
        PickerScrollView.PickerData pickerData = new PickerScrollView.PickerData();
        pickerData.dataVal = device;
        pickerData.textVal = MistingAppGlobal.nameBLEIncaseEmpty(device.getName());
        bluetoothOptions.addData(pickerData);
    }
}
