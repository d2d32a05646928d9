/*
 * Callback for a configuration dialog that receives either the chosen properties or a cancel.
 */
package com.welretro.mistingapp;

import android.app.Dialog;

import java.util.Properties;

public interface MistingCfgListener {
	public void onCfgSelected(Dialog dialog, Properties props);
	
	public void onCfgCanceled(Dialog dialog);
}
