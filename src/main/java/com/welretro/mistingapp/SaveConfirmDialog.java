/*
 * Shows a save confirmation dialog whose rows are sized in units of screen height, and pads its
 * two buttons so their text and right icon sit centred. The choice is reported to the creating
 * context only when that context implements MistingCfgListener. OK calls onCfgSelected with a null
 * value and Cancel calls onCfgCanceled, each after the dialog is dismissed.
 */
package com.welretro.mistingapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welretro.mistingapp2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveConfirmDialog extends Dialog 
	implements  android.view.View.OnClickListener,MistingAppConstants  {
	public static Logger logger;

	protected View contentView;
	
	protected MistingCfgListener cfgListener;
	
	protected Button okBtn;
	protected Button cancelBtn;
	protected LinearLayout topNull;
	protected LinearLayout topRound;
	protected LinearLayout titleLabel;
	protected LinearLayout selectBottom;

	static {
		MistingAppGlobal.getLoggerFactory();
		logger = LoggerFactory.getLogger(SaveConfirmDialog.class);
	}
	
	public SaveConfirmDialog(Context context) {
		super(context,R.style.DialogTheme);
		// Without a MistingCfgListener context, both buttons only dismiss the dialog.
		if(context instanceof MistingCfgListener)
			cfgListener = (MistingCfgListener) context;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置对话框的内容样式
        contentView = View.inflate(this.getContext(), R.layout.save_confirm_layout, null);
        setContentView(contentView);
        //设置窗口的动画样式
        getWindow().setWindowAnimations(R.style.DialogTheme_Animation);
        
        topNull = (LinearLayout)this.findViewById(R.id.topNull);
        topRound = (LinearLayout)this.findViewById(R.id.topRound);
        titleLabel = (LinearLayout)this.findViewById(R.id.titleLabel);
        okBtn = (Button)this.findViewById(R.id.okBtn);
        cancelBtn = (Button)this.findViewById(R.id.cancelBtn);
        selectBottom = (LinearLayout)this.findViewById(R.id.selectBottom);
       

        int h = getContext().getResources().getDisplayMetrics().heightPixels;
        // The unit is the screen height divided by 64.5, truncated; on a 1290 px screen it is 20,
        // giving topNull 1000 px, topRound 20, the title and each button 80, and selectBottom 30.
        int uHt = (int)(h/64.5);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50*uHt );
        topNull.setLayoutParams(layoutParam);

        layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1*uHt );
        topRound.setLayoutParams(layoutParam);
        
        // One params object is shared by the title and both buttons, so all three get the same
        // full-width, four-unit height.
        layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4*uHt );
        titleLabel.setLayoutParams(layoutParam);
        okBtn.setLayoutParams(layoutParam);
        cancelBtn.setLayoutParams(layoutParam);
        
        layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1.5*uHt) );
        selectBottom.setLayoutParams(layoutParam);

        Window window = getWindow();
        DisplayMetrics m = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(m);
        logger.debug("windowSize:"+m);
        // The full window width is taken as the button width, which holds only while the buttons
        // span the window.
        int btnW = m.widthPixels;
        
		// centre text and icon by padding both sides equally
		Rect curOutImgRect = okBtn.getCompoundDrawables()[2].getBounds();

    	
    	TextPaint paint = okBtn.getPaint();
    	String text = okBtn.getText().toString();
    	float textW = paint.measureText(text);
    	
    	logger.debug("okBtn Rect:"+curOutImgRect+", btnW:"+btnW+", textW:"+textW);
    	// For example, width 1080 with 200 px of text and a 60 px icon leaves (1080 - 200 - 60) /
    	// 2 = 410 per side; the padding is then 410 - 40 = 370 on the left and right.
    	float size = ( btnW-textW-(curOutImgRect.right-curOutImgRect.left))/2;
    	int padding = (int)(size)-40;
    	okBtn.setPadding(padding,0,padding,0);
    	
		curOutImgRect = cancelBtn.getCompoundDrawables()[2].getBounds();

    	paint = cancelBtn.getPaint();
    	text = cancelBtn.getText().toString();
    	textW = paint.measureText(text);
    	logger.debug("cnclBtn Rect:"+curOutImgRect+", btnW:"+btnW+", textW:"+textW);
    	size = ( btnW-textW-(curOutImgRect.right-curOutImgRect.left))/2;
    	padding = (int)(size)-40;
    	cancelBtn.setPadding(padding,0,padding,0);
    	
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		if(R.id.okBtn == v.getId()){
			// Dismissing first means the listener runs with the dialog already closed.
			dismiss();
			if(cfgListener != null)
				cfgListener.onCfgSelected(this, null);
		}else if( R.id.cancelBtn == v.getId()){
			dismiss();
			if(cfgListener != null)
				cfgListener.onCfgCanceled(this);
		}else
			logger.error("unknow view id in TimeFreqDialog");
		
	}

}
