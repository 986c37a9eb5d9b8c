/*
 * A vertical seek bar with its own thumb drawable that tracks its screen position and the raw
 * screen point of the latest touch, so an OnVerticalThumbSeekBarChangeListener can compare them
 * when dragging starts. The position is refreshed after every layout pass and again on each touch.
 */
package com.fennolor.central.remote.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fennolor.central.remote.R;

public class VerticalThumbSeekBar extends VerticalSeekBar {

	protected Drawable thumb;
	protected Rect hitRect = new Rect();
	protected int sliderX = 0;
	protected int sliderY = 0;
	protected int touchX = 0;
	protected int touchY = 0;
	public int currentProgress = 0;
	public VerticalThumbSeekBar(Context context) {
		super(context);
		setExtensions();
	}

	public VerticalThumbSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setExtensions();
	}

	public VerticalThumbSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setExtensions();
	}

	private void setExtensions() {
		setFocusableInTouchMode(false);
		// Half the max at construction, e.g. 100 gives 50; it is only stored here, not applied as
		// the progress.
		currentProgress = getMax()/2;
		thumb = getResources().getDrawable(R.drawable.slider_thumb);
		setThumb(thumb);
		
		final ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			
			@Override
			public void onGlobalLayout() {
				int[] onScreenCoordinates = new int[2];
				getLocationOnScreen(onScreenCoordinates);
				sliderX = onScreenCoordinates[0];
				sliderY = onScreenCoordinates[1];
			}});
		
		
		setOnTouchListener (new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw coordinates are screen-based, the same space as the values
				// getLocationOnScreen writes to sliderX and sliderY.
				touchX = (int) event.getRawX();
				touchY = (int) event.getRawY();

				int[] onScreenCoordinates = new int[2];
				getLocationOnScreen(onScreenCoordinates);
				sliderX = onScreenCoordinates[0];
				sliderY = onScreenCoordinates[1];
				// Returning false lets the seek bar's own touch handling still receive the event;
				// the touch listener runs first, so these fields are current by then.
				return false;
			
			}});

	}

	public void setOnSeekBarChangeListener(OnVerticalThumbSeekBarChangeListener l) {
		super.setOnSeekBarChangeListener(l);
	}
}
