/*
 * Shows a bundled HTML help page for either simple or advanced mode. onCreate reads the mode from
 * the launching Intent, sizes the WebView and back button from the screen metrics and the logo
 * size held in MistingAppGlobal, and sets the title. onResume then builds an asset URL from the
 * current locale's language and the mode, and loads it. Both the back button and the hardware Back
 * key end the activity.
 */
package com.welretro.mistingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretro.mistingapp2.R;

public class HelpActivity extends Activity implements View.OnClickListener {

	/**
	 * Values expected in the "HelpType" Intent extra; any value other than HelpType_Advanced is
	 * treated as simple help when the page path is built.
	 */
	public static final int  HelpType_Simple = 1; 
	public static final int  HelpType_Advanced = 2; 
	
    protected WebView webView;
    protected TextView txtView;
    protected Button backBtn;
    protected int helpType = HelpType_Simple;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);



        /**read params*/
        Intent in = getIntent();
        // The extra is cast to Integer and unboxed, so the caller must put an Integer under
        // "HelpType".
        helpType = (Integer) in.getSerializableExtra("HelpType");

		txtView = (TextView)findViewById(R.id.titileView);
        webView = (WebView)findViewById(R.id.webView);


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        // Leaves 10 px of width and two logo widths of height for the title and button; e.g. a
        // 1080x1920 screen with AppLogoWidth 40 gives a 1070x1840 WebView.
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(screenWidth - 10, screenHeight - MistingAppGlobal.AppLogoWidth * 2);

        webView.setLayoutParams(webViewParams);


		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

        LinearLayout.LayoutParams btnBackParams = new LinearLayout.LayoutParams(MistingAppGlobal.AppLogoWidth, MistingAppGlobal.AppLogoHeight);
        backBtn.setLayoutParams(btnBackParams);

        if(helpType == HelpType_Advanced) txtView.setText(R.string.advCustomizationGuidTxt);
        else txtView.setText(R.string.advCustomizationGuidTxt);
	}

    @Override
    public void onResume() {
        super.onResume();
        String lan = MistingAppGlobal.CurrentLocale.getLanguage();
        String helpFilePath = "file:///android_asset/help_doc/"
                + (lan == null || lan.trim().length() == 0 ? "en" : lan) + "/" + ( (helpType == HelpType_Advanced ? "ad" : "sp")) +"-android/help.html";
        try {
            webView.loadUrl(helpFilePath);
        } catch (Exception e) {
            // On failure the exception text itself is shown in the page in place of the help
            // content.
            webView.loadData(e.toString(), "text/html", "utf-8");
        }
    }
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Close the help screen when the Back button is pressed
	  if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
	    finish();
	    return true;
	  }
	  // Otherwise bubble up to the default system behavior
	  return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.backBtn) {
			this.finish();
		}

	}

    public int getHelpType() {
        return helpType;
    }

    /**
     * Only the field changes here; the page shown follows it on the next onResume, where the URL
     * is built.
     */
    public void setHelpType(int helpType) {
        this.helpType = helpType;
    }
}
