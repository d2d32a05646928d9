/*
 * Shows a splash image and two text lines placed at fractions of the screen size, then after one
 * second opens FunctionListActivity and finishes itself.
 */
package com.welretro.mistingapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welretro.mistingapp2.R;

public class SplashActivity extends Activity {
	private ImageView splash_image_v;
	private TextView dateTextView;
	private TextView appName2TextView;
	
	private double yPercentCImg = 0.12d;
	private double xPercentCImg = 0.10d;
	private double hPercentCImg = 0.60d;
	private double wPercentCImg = 0.80d;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.splash_activity);
		
		dateTextView = (TextView)findViewById(R.id.dateTextView);
		appName2TextView = (TextView)findViewById(R.id.appName2);
		splash_image_v = (ImageView)findViewById(R.id.splash_image_v);
		
		DisplayMetrics m = new DisplayMetrics();
		Display dp = getWindowManager().getDefaultDisplay();
		dp.getMetrics(m);
		
		// On a 1080 x 1920 screen, the image is 864 x 1152 at (108, 460), since its top is 2 ×
		// 0.12 × 1920 = 460.8, truncated.
		AbsoluteLayout.LayoutParams imgParams = new AbsoluteLayout.LayoutParams((int)(wPercentCImg*m.widthPixels),(int)(hPercentCImg*m.heightPixels), (int)(xPercentCImg*m.widthPixels), (int)(2*yPercentCImg*m.heightPixels));

		splash_image_v.setLayoutParams(imgParams);
		
		AbsoluteLayout.LayoutParams textParams = new AbsoluteLayout.LayoutParams((int)(wPercentCImg*m.widthPixels),AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)(xPercentCImg*m.widthPixels), (int)(yPercentCImg*m.heightPixels));

		dateTextView.setLayoutParams(textParams);
		dateTextView.setGravity(Gravity.CENTER);
		appName2TextView.setGravity(Gravity.CENTER);
		// At 1.6 times the y fraction, the app name lands at 368 on a 1920 px screen, between the
		// date line at 230 and the image at 460.
		textParams = new AbsoluteLayout.LayoutParams((int)(wPercentCImg*m.widthPixels),AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)(xPercentCImg*m.widthPixels), (int)(1.6*yPercentCImg*m.heightPixels));
		
		appName2TextView.setLayoutParams(textParams);
		
		// The Handler posts to the main thread's looper, where onCreate runs.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				// a user who left with Back during the delay is not brought back
				if (SplashActivity.this.isFinishing()) return;
				Intent intent = new Intent(SplashActivity.this, FunctionListActivity.class);
				SplashActivity.this.startActivity(intent);
				// Finishing removes the splash from the back stack, so Back in the function list
				// does not return here.
				SplashActivity.this.finish();
			}
			
		}, 1000);
	}
}
