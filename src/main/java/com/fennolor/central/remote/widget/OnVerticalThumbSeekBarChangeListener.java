/*
 * Decides at the start of each drag whether the touch landed near the thumb of a
 * VerticalThumbSeekBar. It builds a padded screen-space rectangle around the thumb and stores the
 * answer in the public process field.
 */
package com.fennolor.central.remote.widget;

import android.graphics.Rect;

import com.fennolor.lib.utility.CtUtilityLogger;

public abstract class OnVerticalThumbSeekBarChangeListener implements
		VerticalSeekBar.OnSeekBarChangeListener {
	public boolean process = false;
	final Rect hitRect = new Rect();
	final String TAG = "ThumbSeekBarListener";
	
	@Override
	public void onStartTrackingTouch(VerticalSeekBar baseSeekBar) {
		VerticalThumbSeekBar thumbSeekBar = (VerticalThumbSeekBar) baseSeekBar;
		Rect bd = thumbSeekBar.thumb.copyBounds();
		// Pads the thumb bounds by 60 px per side and shifts them by the bar's screen origin, e.g.
		// sliderX 100 and bounds 10..40 give an x range of 50..200, with 200 itself excluded by
		// contains.
		hitRect.set(thumbSeekBar.sliderX + bd.left - 60, 
					thumbSeekBar.sliderY + thumbSeekBar.getVerticalExtendedAmount() + bd.top - 60,
					thumbSeekBar.sliderX + bd.right + 60,
					thumbSeekBar.sliderY - thumbSeekBar.getVerticalExtendedAmount() + bd.bottom + 60);
	
		CtUtilityLogger.i(TAG, "Hit Rect left: " + (thumbSeekBar.sliderX) + " " + bd.left + "  - " + "20");
		CtUtilityLogger.i(TAG, "Hit Rect top: " + (thumbSeekBar.sliderY) + " " + bd.top + " - " + "60");
		CtUtilityLogger.i(TAG, "Hit Rect right: " + (thumbSeekBar.sliderX) + " " + bd.right + " " + "60");
		CtUtilityLogger.i(TAG, "Hit Rect bottom: " + (thumbSeekBar.sliderY) + " " + bd.bottom + " " + "60");
		
		CtUtilityLogger.i(TAG, "TouchX: " + thumbSeekBar.touchX);
		CtUtilityLogger.i(TAG, "TouchY: " + thumbSeekBar.touchY);
		if(hitRect.contains(thumbSeekBar.touchX, thumbSeekBar.touchY)){
			process = true;
		}
		else{
			process = false;
		}
	}
	

}
