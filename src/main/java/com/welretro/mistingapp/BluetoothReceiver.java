/*
 * Reacts to Bluetooth adapter state broadcasts by updating the app's command executor. The branch
 * taken depends on whether the app reports BLE support. On the BLE path, only the adapter turning
 * off has an effect: the executor's device list and its current selection are cleared. On the
 * other path, for each settled state, the executor is either cleared with a toast or asked to
 * fetch devices.
 */
package com.welretro.mistingapp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.welretro.mistingapp2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothReceiver extends BroadcastReceiver {
    public Logger logger;

    public BluetoothReceiver() {
        MistingAppGlobal.getLoggerFactory();
        // A logger is created per receiver instance, after the app's logger factory has been
        // initialised.
        logger = LoggerFactory.getLogger(BluetoothReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MistingAppGlobal.getApp().isBleSupported()) {
            onReceiveWithBle(context, intent);
        } else {
            onReceiveWithoutBle(context, intent);
        }
    }

    public void onReceiveWithBle(Context context, Intent intent) {
        // If the broadcast carries no state extra, the state reads as -1 and matches none of the
        // adapter states.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        logger.info("bluetooth ble receiver:" + this + "," + intent.getAction() + ", " + state);
        ICmdExecutor executor = MistingAppGlobal.getApp().getExecutor();
        if (state == BluetoothAdapter.STATE_OFF) {
            executor.setDevices(null);
            executor.noneSyncCleanSelected();
        }
    }

    public void onReceiveWithoutBle(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        logger.info("bluetooth receiver:" + this + "," + intent.getAction() + ", " + state);
        // Only react to settled states, not to transitions
        if (state != BluetoothAdapter.STATE_TURNING_OFF
                && state != BluetoothAdapter.STATE_TURNING_ON) {
            BluetoothAdapter bluetoothAdapter = MistingAppGlobal.getApp().getBluetoothAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(context, R.string.blueToothNotSupported, Toast.LENGTH_SHORT).show();
                MistingAppGlobal.getApp().getExecutor().cleanAll();
            } else if (!bluetoothAdapter.isEnabled()) {
                Toast.makeText(context, R.string.blueToothNotOpened, Toast.LENGTH_SHORT).show();
                MistingAppGlobal.getApp().getExecutor().cleanAll();
            } else {
                MistingAppGlobal.getApp().getExecutor().getBluetoothDevices();
            }
            logger.debug("main act " + FunctionListActivity.lastFuncActInst + ",devs="
                    + MistingAppGlobal.getApp().getExecutor().getDevices());
        }
    }
}
