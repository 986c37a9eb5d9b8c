/*
 * Drives a remote front panel inside an Activity: a vertical slider for one speaker audio level,
 * and up to six toggle buttons that mirror hardware buttons on the device reached through
 * DeviceServices. The constructor looks up the views and reads the speaker control's range.
 * onResume registers a HardwareControl listener and asks for the current level and button mask,
 * and onPause unregisters it. Device callbacks are posted to two static handlers, which hold the
 * controller weakly and update the views on their looper thread. Slider drags and touches on two
 * extra buttons turn a position into a level, push it onto mCommandQueue and start a short worker
 * thread that sends at most one queued level, while mLockUpdate, mFinalVolume and mLast keep stale
 * reports from pulling the slider away from the level the user chose.
 */
package com.fennolor.central.remote;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.central.remote.device.HardwareControl;
import com.fennolor.central.remote.widget.OnVerticalThumbSeekBarChangeListener;
import com.fennolor.central.remote.widget.VerticalSeekBar;
import com.fennolor.central.remote.widget.VerticalThumbSeekBar;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class RemoteFrontPanelController {

	private final static String TAG = "RemoteFrontPanelController";
    private static final int VOLUME_VERTICAL_AREA_EXTENDED_AMOUNT = 600;
    
    /**
     * Static, so each new controller replaces the handlers built by the one before it, and every
     * listener posts to whichever pair was built last; each handler reaches its controller only
     * through a WeakReference, so a queued message does not keep the controller alive.
     */
    private static StaticVolumeHandler 	sVolumeHandler 		= null;
    private static StaticUpdateButtonHandler 	sUpdateButtonHandler 		= null;

    private Activity 				mParent 						= null;
    private DeviceServices			mServices 						= AppServices.instance().deviceServices();
    
    private VerticalThumbSeekBar 	mSBXSeekbarSpeakerVolume 		= null;
    private Button					mFakeSeekBarButtonTop			= null;
    private Button					mFakeSeekBarButtonBottom		= null;
    
	private ToggleButton 			mSpkMuteButton 		= null;
	private ToggleButton 			mMicMuteButton 			= null;
	private ToggleButton 			mCallPickupButton 		= null;
	private ToggleButton 			mVoiceFocusButton 		= null;
	private ToggleButton 			mNoiseReductionButton 		= null;
	private ToggleButton 			mSBXButton 		= null;
	
	/**
	 * Last level the device reported for the speaker control; it is written on the listener's
	 * callback thread and compared with mFinalVolume in updateVolumeUI.
	 */
	private int 					mVolumeLevel 				= 0; 
	
	/**
	 * Position of the speaker control in the device's audio control list; it stays -1 when none is
	 * found, and then getSpeakerVolume sends no request.
	 */
	private byte 					mSpeakerLevelIndex 			= -1;
    /**
     * Both bounds stay 0 when no speaker control is found; processLevel checks the range before
     * dividing, and updateVolumeUI catches the division by zero instead.
     */
    private int 					mSpeakerLevelMin 			= 0;
    private int 					mSpeakerLevelMax 			= 0;
    private int 					mSpeakerLevelStep 			= 0;
    
	/**
	 * Set when at least one of the six buttons is supported; only then does onResume ask the
	 * device for the button mask.
	 */
	private boolean					mHardwareButtonSupported	= false;
	/**
	 * Slider maximum; dividing it by the level range gives the progress per level, for example 99
	 * / 8 = 12 for a 0..8 range.
	 */
	int 							mMax 						= 99;
	/**
	 * Raised by each setVolumeTask and cleared by updateVolumeUI once the device reports the level
	 * in mFinalVolume.
	 */
	boolean 						mLockUpdate 				= false;
	/**
	 * Level the user most recently chose by drag or touch, already limited to the speaker range.
	 */
	int 							mFinalVolume 				= 0;
	
    /**
     * Both handlers use the Handler constructor without a Looper, so this must run on a thread
     * that has one; init then looks up views and calls methods on them at once, so the Activity's
     * layout must already be set.
     */
    public RemoteFrontPanelController(Activity parent) 
    {
        mParent = parent;
        
        sVolumeHandler = new StaticVolumeHandler(this);
        sUpdateButtonHandler = new StaticUpdateButtonHandler(this);
                
        init();
    }
    
    private void init()
    {
    	initSpeakerVolume();
    	initHarwareButtons();
    }
    
    /**
     * Registration happens here and is undone in onPause, so device callbacks reach this
     * controller only while the Activity is resumed.
     */
    public void onResume() 
    {
    	mServices.hardwareControl().addListener(mHardwareControlListener);
    	
    	getSpeakerVolume();
    	getHardwareBtnState();
    }
    
    public void onPause() 
    {
    	mServices.hardwareControl().removeListener(mHardwareControlListener);
    }
    
    /**
     * Each button is shown only when the device reports its button number as supported, and then
     * gets its icon and mButtonListener; otherwise it is hidden with GONE, so it takes no layout
     * space.
     */
    private void initHarwareButtons()
    {
        mVoiceFocusButton = (ToggleButton)mParent.findViewById(R.id.buttonVoice);
        mCallPickupButton = (ToggleButton)mParent.findViewById(R.id.buttonPhone);
        mMicMuteButton = (ToggleButton)mParent.findViewById(R.id.buttonMic);
        mNoiseReductionButton = (ToggleButton)mParent.findViewById(R.id.buttonNoise);
        mSBXButton = (ToggleButton)mParent.findViewById(R.id.buttonSBX);
        mSpkMuteButton = (ToggleButton)mParent.findViewById(R.id.buttonSpk);
        
        // Cleared before the checks, so it ends true only if one of the six checks below succeeds.
        mHardwareButtonSupported = false;
        
        DisplayMetrics dMetrics = new DisplayMetrics();
        mParent.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        
        // On a tablet-sized display the button icons are drawn at half their intrinsic size.
        float factor = 1.0f;
		if (CtUtilitySystemCheck.isTabletDimension(dMetrics))
		{
			factor = 0.5f;
		}
        
        // speaker mute button
        if (mServices.hardwareControl().isButtonSupported(8))
    	{
			mHardwareButtonSupported = true;
    		Drawable drawable = mParent.getResources().getDrawable(R.drawable.selector_remote_front_panel_button_spk_mute);
    		// setCompoundDrawables draws with the bounds already set on the drawable, so these
    		// bounds fix the icon size; the ScaleDrawable's getDrawable hands back this same
    		// drawable.
    		drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
    		ScaleDrawable sd = new ScaleDrawable(drawable, 0, mSpkMuteButton.getWidth(), mSpkMuteButton.getHeight());
    		mSpkMuteButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
    		mSpkMuteButton.setOnClickListener(mButtonListener);
    		mSpkMuteButton.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mSpkMuteButton.setVisibility(View.GONE);			
    	}
        
        // SBX button
        if (mServices.hardwareControl().isButtonSupported(1))
    	{
			mHardwareButtonSupported = true;
    		Drawable drawable = mParent.getResources().getDrawable(R.drawable.selector_remote_front_panel_button_sbx);
    		drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
    		ScaleDrawable sd = new ScaleDrawable(drawable, 0, mSBXButton.getWidth(), mSBXButton.getHeight());
    		mSBXButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
    		mSBXButton.setOnClickListener(mButtonListener);
    		mSBXButton.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mSBXButton.setVisibility(View.GONE);			
    	}
        
        // noise reduction button
        if (mServices.hardwareControl().isButtonSupported(9))
    	{
			mHardwareButtonSupported = true;
    		Drawable drawable = mParent.getResources().getDrawable(R.drawable.selector_remote_front_panel_button_noise_reduction);
    		drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
    		ScaleDrawable sd = new ScaleDrawable(drawable, 0, mNoiseReductionButton.getWidth(), mNoiseReductionButton.getHeight());
    		mNoiseReductionButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
    		mNoiseReductionButton.setOnClickListener(mButtonListener);
    		mNoiseReductionButton.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mNoiseReductionButton.setVisibility(View.GONE);			
    	}
        
        // voice focus button
        if (mServices.hardwareControl().isButtonSupported(4))
	    {
			mHardwareButtonSupported = true;
	        Drawable drawable = mParent.getResources().getDrawable(R.drawable.selector_remote_front_panel_button_voice_focus);
    		drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
    		ScaleDrawable sd = new ScaleDrawable(drawable, 0, mVoiceFocusButton.getWidth(), mVoiceFocusButton.getHeight());
	        mVoiceFocusButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
	    	mVoiceFocusButton.setOnClickListener(mButtonListener);
	    	mVoiceFocusButton.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	mVoiceFocusButton.setVisibility(View.GONE);			
	    }

        // call pickup button
        if (mServices.hardwareControl().isButtonSupported(7))
	    {
			mHardwareButtonSupported = true;
	        Drawable drawable = mParent.getResources().getDrawable(R.drawable.selector_remote_front_panel_button_call_pickup);
	        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
	        ScaleDrawable sd = new ScaleDrawable(drawable, 0, mCallPickupButton.getWidth(), mCallPickupButton.getHeight());
	        mCallPickupButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
	        mCallPickupButton.setOnClickListener(mButtonListener);
	        mCallPickupButton.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	        mCallPickupButton.setVisibility(View.GONE);			
	    }

        // mic mute button
        if (mServices.hardwareControl().isButtonSupported(5))
	    {
			mHardwareButtonSupported = true;
	        Drawable drawable = mParent.getResources().getDrawable(R.drawable.selector_remote_front_panel_button_mic_mute);
	        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
	        ScaleDrawable sd = new ScaleDrawable(drawable, 0, mMicMuteButton.getWidth(), mMicMuteButton.getHeight());
	        mMicMuteButton.setCompoundDrawables(sd.getDrawable(), null, null, null);
	        mMicMuteButton.setOnClickListener(mButtonListener);
	        mMicMuteButton.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	        mMicMuteButton.setVisibility(View.GONE);			
	    }
    }
    
    private void getHardwareBtnState()
    {
    	if (mHardwareButtonSupported)
    	{
    		mServices.hardwareControl().getButtonState();
    	}
    }
    
    /**
     * Runs on the button handler's thread. Each mask bit is 1 shifted left by the button number
     * minus one, matching the numbers used with isButtonSupported and setButton: button 1 is 0x1,
     * button 5 is 0x10 and button 9 is 0x100. Buttons hidden at init are updated too.
     */
    private void updateHardwareBtnState(long buttonState) {
    	CtUtilityLogger.v(TAG,"updateBtnState() - " + buttonState);

    	// each button's state is one bit of the mask
    	mMicMuteButton.setSelected((buttonState & 0x10L)!=0);
    	mCallPickupButton.setSelected((buttonState & 0x40L)!=0);
    	mVoiceFocusButton.setSelected((buttonState & 0x8L)!=0);
    	mNoiseReductionButton.setSelected((buttonState & 0x100L)!=0);
    	mSBXButton.setSelected((buttonState & 0x1L)!=0);
    	mSpkMuteButton.setSelected((buttonState & 0x80L)!=0);
    }
    
    /**
     * Sends the opposite of the button's current selected state and leaves the button itself
     * unchanged; its selection changes only when the device reports a new mask through
     * updateButtonState.
     */
    private View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	switch(v.getId()) 
        	{
        		case R.id.buttonVoice:      			
	    			mServices.hardwareControl().setButton(4,!mVoiceFocusButton.isSelected());
	        		break;	        			        		
	        	case R.id.buttonPhone:       			
	    			mServices.hardwareControl().setButton(7,!mCallPickupButton.isSelected());
	        		break;	        			        			
	        	case R.id.buttonMic:      			
	    			mServices.hardwareControl().setButton(5,!mMicMuteButton.isSelected());
	        		break;	        			        			
	        	case R.id.buttonNoise:      			
	    			mServices.hardwareControl().setButton(9,!mNoiseReductionButton.isSelected());
	        		break;	        		        			
	        	case R.id.buttonSBX:      			
	    			mServices.hardwareControl().setButton(1,!mSBXButton.isSelected());
	        		break;	        		        			
	        	case R.id.buttonSpk:
	    			mServices.hardwareControl().setButton(8,!mSpkMuteButton.isSelected());
	    			break;
	    		}
        }
    };
    
    /**
     * Carries the button mask in msg.what; once the controller has been collected, the message is
     * dropped.
     */
    static class StaticUpdateButtonHandler extends Handler
    {
		private WeakReference<RemoteFrontPanelController> mTarget = null;
		
		StaticUpdateButtonHandler(RemoteFrontPanelController target)
		{
			mTarget = new WeakReference<RemoteFrontPanelController>(target);
		}
		
    	@Override
        public void handleMessage(Message msg) {
    		
        	RemoteFrontPanelController pThis = mTarget.get();
        	
        	if (pThis!= null)
        	{
        		pThis.updateHardwareBtnState(msg.what);
        	}
        }
    }
    	
	/**
	 * Neither callback touches a view: each posts to a handler, so the views change on the
	 * handler's looper thread whatever thread the callback runs on.
	 */
	HardwareControl.Listener mHardwareControlListener = new HardwareControl.Listener()
	{
		
		@Override
		public void updateButtonState(long stateMask)
		{
			// The cast keeps the low 32 bits; every bit read by updateHardwareBtnState is below
			// 0x200, so none of them is lost.
			sUpdateButtonHandler.sendEmptyMessage((int)stateMask);			
		}
		
		@Override
		public void updateAudioLevel(byte idx, short level) {
			
            // Reports for any other audio control are ignored.
            if(mSpeakerLevelIndex == idx)
            {
                // Stored before posting because updateVolumeUI compares mVolumeLevel with
                // mFinalVolume to release the lock, whatever level the message carries.
                mVolumeLevel = level;
                
                Message msg = sVolumeHandler.obtainMessage();
        		msg.obj = mVolumeLevel;
        		sVolumeHandler.sendMessage(msg);
                
                CtUtilityLogger.i(TAG,"m " + mVolumeLevel + " a " + level);
            }
	      return;
		}
		
		@Override
		public void hardwareSubFeatureSupportReady() {
		}
	};
    
    /** 
     * SpeakerPanel
     * It is to let user to set the Volume for SBX speaker.
     * mSBXSeekbarSpeakerVolume which is VerticalSeekBar
     */
	final LinkedList<Integer> 	mCommandQueue 		= new LinkedList<Integer>();
	
	/**
	 * This is the level last sent to the device, or last reported by it while no request was
	 * pending, and equal requests are skipped. It starts at -1, so the first request is sent.
	 */
	volatile int 			mLast 				= -1;
	
    /**
     * Runs on the volume handler's thread with either a device report or a level that a
     * setVolumeTask chose not to send. While unlocked it shows volumeLevel and records the
     * reported mVolumeLevel as mLast; while locked it shows mFinalVolume whatever level arrived.
     * With a 0..8 range the step is 99 / 8 = 12, so level 5 becomes progress (5 - 1) * 12 + 1 = 49
     * and level 8 becomes 85.
     */
    private void updateVolumeUI(Short volumeLevel) {
        try{
            //If user has slide the seekbar, it will caused the message to queue up a lot of volume level.
            //When the user stop the slidingbar the new volume level will apply and within the period of 
            //changing from the older mVolumeLevel(which is queue up before), the UI will try to update to the 
            //older value which cause the UI to revert to the latest mVolumeLevel.
            CtUtilityLogger.i(TAG,"mFinalVolume: " + mFinalVolume + " mVolumeLevel: " + mVolumeLevel );
            // The lock is released only when the device's latest report equals the level the user
            // chose.
            if (mFinalVolume == mVolumeLevel)
                mLockUpdate = false;
            if(!mLockUpdate)
            {
                mLast = mVolumeLevel;
                // Level 0 maps to 1 minus the step, which is -11 for a 0..8 range; the progress
                // drawable gets the raw level on the next line.
                int nLevel = (volumeLevel -1) * (mMax/(mSpeakerLevelMax - mSpeakerLevelMin))+ 1;
                CtUtilityLogger.i(TAG,"mLevel: " + nLevel + " volumeLevel: " + volumeLevel );
                
                mSBXSeekbarSpeakerVolume.setProgress(nLevel);
                mSBXSeekbarSpeakerVolume.getProgressDrawable().setLevel(volumeLevel);
            }else{
                int nLevel = (mFinalVolume -1) * (mMax/(mSpeakerLevelMax - mSpeakerLevelMin))+ 1;
                mSBXSeekbarSpeakerVolume.setProgress(nLevel);
                mSBXSeekbarSpeakerVolume.getProgressDrawable().setLevel(mFinalVolume);
            }   
            
        }catch(ArithmeticException ex)
        {
            // Reached when the range is empty (maximum equals minimum, including the 0..0 left
            // when no control was found); the bar is then left unchanged.
            CtUtilityLogger.d(TAG, ex.getMessage());
        }
    }
	
    /**
     * Only changes flagged as coming from the user queue a level; changes made in code, such as
     * setProgress in updateVolumeUI, only record the progress.
     */
    final OnVerticalThumbSeekBarChangeListener btSeekBarChangeListener = new OnVerticalThumbSeekBarChangeListener() {
    	boolean mProcess = false;
    	int mCurrentProgress = 0;
        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser)
        {
            mProcess = true;
            if (fromUser && mProcess){
                processLevel(seekBar);
                mCurrentProgress = seekBar.getProgress();
            }else if (fromUser && !mProcess){
                seekBar.setProgress(mCurrentProgress);
            }else
                mCurrentProgress = seekBar.getProgress();                
        }        

        // Called on every user move and again from onStopTrackingTouch; each call queues one
        // limited level, records it in mFinalVolume and starts its own setVolumeTask.
        private void processLevel(VerticalSeekBar seekBar)
        {
            if (mSpeakerLevelMax > mSpeakerLevelMin)
            {
                CtUtilityLogger.i(TAG,"SeekBar Progress " + seekBar.getProgress());
                // This reverses the mapping in updateVolumeUI with the same step: with max 8 the
                // step is 12, so progress 49 gives level 5 and progress 0 gives level 0. Progress
                // 99 gives 9, which the branches below clamp to the maximum. The check on the range
                // keeps this from dividing by zero before a speaker control is found, or for a
                // range of one level.
                int step = mMax/(mSpeakerLevelMax - mSpeakerLevelMin);
                int toLevel = (seekBar.getProgress() + step - 1) / step;
                synchronized(mCommandQueue)
                {
                    if(toLevel >= mSpeakerLevelMin && toLevel <= mSpeakerLevelMax)
                    {
                    	mCommandQueue.add(toLevel);
                    	mFinalVolume = toLevel;
                    }else if (toLevel>mSpeakerLevelMax)
                    {
                    	mCommandQueue.add(mSpeakerLevelMax);
                    	mFinalVolume = mSpeakerLevelMax;
                    }else if(toLevel < mSpeakerLevelMin)
                    {
                    	mCommandQueue.add(mSpeakerLevelMin);
                    	mFinalVolume = mSpeakerLevelMin;
                    }
                }
                // One thread per call; each thread takes the head of the queue, which is not
                // necessarily the level added just above.
                setVolumeTask thread = new setVolumeTask();
                thread.start();
            }
        }
        
        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        	super.onStartTrackingTouch(seekBar);
        	synchronized(mCommandQueue) { mCommandQueue.clear(); }
        }

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            processLevel(seekBar);
            seekBar.refreshDrawableState();
        }
    };
    
    /**
     * Worker that sends at most one queued level off the UI thread; its Message is obtained when
     * the task is built, and it is sent only when no level goes to the device.
     */
    class setVolumeTask extends Thread {
    	Message msg = sVolumeHandler.obtainMessage();
    	public setVolumeTask() {
    	    // This is raised on the caller's thread, before the volume is sent, so updateVolumeUI
    	    // holds the bar at mFinalVolume until the device confirms it.
    	    mLockUpdate = true;
    	}		
    	public void run() {
    		setSBXSpeakerVolume();
    		try {
    			Thread.sleep(10);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}

    	}
    	/**
    	 * The polled level always leaves the queue. While the bar is not pressed, any level other
    	 * than mLast is sent; while it is pressed, a level is sent only if nothing is queued
    	 * behind it, so a fast drag sends the newest level. Example: with mLast 4 and queue [5], 5
    	 * is sent and mLast becomes 5; with queue [5, 6] while pressed, 5 goes to the handler
    	 * instead.
    	 */
    	public void setSBXSpeakerVolume() 
    	{
    	    CtUtilityLogger.i(TAG,"isPressed" + mSBXSeekbarSpeakerVolume.isPressed());
            CtUtilityLogger.i(TAG,"isSelected" + mSBXSeekbarSpeakerVolume.isSelected());
    		
    		synchronized(mCommandQueue)
            {
                Integer queuedLevel = mCommandQueue.poll();
                if(queuedLevel != null && (queuedLevel.intValue() != mLast) && mSBXSeekbarSpeakerVolume.isPressed()!=true)
                {
                    int toLevel = queuedLevel.intValue();
                    // mLast is updated under the queue monitor before sending, so a later task
                    // that polls the same level skips it.
                    mLast = toLevel;
                    CtUtilityLogger.i(TAG,"Inside from user level A " + toLevel);
                    setVolume((short)toLevel);
                }else if(queuedLevel != null && (queuedLevel.intValue() != mLast) && (mCommandQueue.size() == 0) && mSBXSeekbarSpeakerVolume.isPressed()==true){
                    int toLevel = queuedLevel.intValue();
                    mLast = toLevel;
                    CtUtilityLogger.i(TAG,"Inside from user level B " + toLevel);
                    setVolume((short)toLevel);
                }else {
                    
                    // Levels that were not sent, and null from an empty queue, go to the volume
                    // handler; it ignores null and otherwise redraws, which holds the bar at
                    // mFinalVolume while locked.
                    CtUtilityLogger.i(TAG,"Not Inside from user level ");
                    msg.obj = queuedLevel;
                    sVolumeHandler.sendMessage(msg);
                }
            }
     		
    	}
	}

    /**
     * Expects msg.obj to be an Integer level; it drops anything else, including the null sent from
     * an empty queue, and it drops messages for a collected controller.
     */
    static class StaticVolumeHandler extends Handler {
    	WeakReference<RemoteFrontPanelController> mTarget = null;
    	
    	StaticVolumeHandler(RemoteFrontPanelController target)
    	{
    		mTarget = new WeakReference<RemoteFrontPanelController>(target);
    	}
    	
        @Override
        public void handleMessage(Message msg) {
        	RemoteFrontPanelController pThis = mTarget.get(); 
        	if(pThis != null && msg.obj instanceof Integer){
        		pThis.updateVolumeUI((short)((Integer)msg.obj).intValue());
        	}
        }
    };
    
    /**
     * Runs once, from the constructor. If audio controls are not ready then, nothing in this class
     * looks again, so the slider stays hidden and getSpeakerVolume sends nothing. The first
     * control of type 1 is used, and its range fixes the slider step.
     */
    private void initSpeakerVolume() {
    	mSBXSeekbarSpeakerVolume = (VerticalThumbSeekBar) mParent.findViewById(R.id.verticalSeekBar2);
    	mSBXSeekbarSpeakerVolume.setVerticalExtendedAmount(VOLUME_VERTICAL_AREA_EXTENDED_AMOUNT);
    	
    	
        if(mSpeakerLevelIndex < 0 && mServices.hardwareControl().isAudioControlReady())
        {
            ArrayList<stAudioControl> audioControlList = mServices.hardwareControl().getAudioControl();
         
            for(byte idx=0; idx < audioControlList.size(); ++idx)
            {
                stAudioControl audioControl = audioControlList.get(idx);
                // type 1 is the speaker control
                if(audioControl.getType() == 1)
                {
                    mSpeakerLevelStep = audioControl.getStepSize();
                    if(mSpeakerLevelStep == 0)
                        mSpeakerLevelStep = 1;
                    
                    mSpeakerLevelMin = audioControl.getMinLevel();
                    mSpeakerLevelMax = audioControl.getMaxLevel();
                    
                    mSpeakerLevelIndex = idx;
                    
                    CtUtilityLogger.i(TAG,"audiocontrol speaker index: " + mSpeakerLevelIndex);
                    CtUtilityLogger.i(TAG,"audiocontrol max level: " + mSpeakerLevelMax);
                    CtUtilityLogger.i(TAG,"audiocontrol min level: " + mSpeakerLevelMin);
                    CtUtilityLogger.i(TAG,"audiocontrol step size: " + mSpeakerLevelStep);
                    
                    float factor = 1.0f;

                    
                    Drawable drawable = mParent.getResources().getDrawable(R.drawable.remote_slider_thumb_selector);
                    // The thumb is always drawn at half size, while the button icons are halved
                    // only on tablets.
                    drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*0.5f), (int)(drawable.getIntrinsicHeight()*0.5f));
                    ScaleDrawable sd = new ScaleDrawable(drawable, 0, mSBXSeekbarSpeakerVolume.getWidth(), mSBXSeekbarSpeakerVolume.getHeight());
                    mSBXSeekbarSpeakerVolume.setThumb(sd.getDrawable());
                    	
                    
                    // A top level of 8 selects level_list_2 and any other range selects
                    // level_list_1; updateVolumeUI later sets this drawable's level to the raw
                    // audio level.
                    if(mSpeakerLevelMax == 8)
                    {
                        drawable = mParent.getResources().getDrawable(R.drawable.level_list_2);
                        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
                        sd = new ScaleDrawable(drawable, 0, mSBXSeekbarSpeakerVolume.getWidth(), mSBXSeekbarSpeakerVolume.getHeight());
                        mSBXSeekbarSpeakerVolume.setProgressDrawable(sd.getDrawable());
                    }
                    else
                    {
                    	
                        drawable = mParent.getResources().getDrawable(R.drawable.level_list_1);
                        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth()*factor), (int)(drawable.getIntrinsicHeight()*factor));
                        sd = new ScaleDrawable(drawable, 0, mSBXSeekbarSpeakerVolume.getWidth(), mSBXSeekbarSpeakerVolume.getHeight());
                        mSBXSeekbarSpeakerVolume.setProgressDrawable(sd.getDrawable());
                    }
                    
                    // The change listener is attached only when a speaker control is found, so
                    // without one, dragging the bar queues nothing.
                    mSBXSeekbarSpeakerVolume.setOnSeekBarChangeListener(btSeekBarChangeListener);
                    mSBXSeekbarSpeakerVolume.setMax(mMax);
                    
                    mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
                    
                    break;
                }
            }            
        }
                
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        if(mSpeakerLevelIndex < 0)
        {
        	mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE);
        }
        
        mFakeSeekBarButtonTop = (Button) mParent.findViewById(R.id.fakeButtonTop);
        mFakeSeekBarButtonBottom = (Button) mParent.findViewById(R.id.fakeButtonBottom);
        
        mFakeSeekBarButtonTop.setOnTouchListener(mFakeListener);
		mFakeSeekBarButtonBottom.setOnTouchListener(mFakeListener);
		// The slider gets this listener too, and a view's touch listener runs before its own touch
		// handling, so during a drag the queue is emptied just before onProgressChanged adds the
		// new level.
		mSBXSeekbarSpeakerVolume.setOnTouchListener(mFakeListener);
    }
     
    /**
     * Returns false so each view still handles the touch itself; the two extra buttons pass every
     * event (down, move and up) to changeVerticalSeekBarOnTouch.
     */
    private View.OnTouchListener mFakeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
        	switch(view.getId()){
        	case R.id.fakeButtonTop: 
        		changeVerticalSeekBarOnTouch(event);
        		break;
        	case R.id.verticalSeekBar2:
        		synchronized(mCommandQueue) { mCommandQueue.clear(); }
        		break;
        	case R.id.fakeButtonBottom:
        		changeVerticalSeekBarOnTouch(event);
        		break;
        	}
        	
        	return false;
        }
    };
    
    /**
     * Turns a raw screen Y into a level using the slider's position on screen, so touches on views
     * outside the slider still map onto its scale. Touches above the slider's top, or at or below
     * its bottom edge, fall outside the accepted range and are ignored.
     */
    public void changeVerticalSeekBarOnTouch(MotionEvent event)
	{
		int seekBarHeight = mSBXSeekbarSpeakerVolume.getHeight();
				
		int touchY = (int)event.getRawY();		
		
		int location[] = new int[2];
        mSBXSeekbarSpeakerVolume.getLocationOnScreen(location);
		int sliderY = location[1];
		
		// Raw screen Y and the slider's on-screen top share one coordinate space: top 100, height
		// 400 and a touch at 300 give 100 + 400 - 300 = 200.
		int progressY = sliderY+seekBarHeight-(touchY);
		
		if(progressY > 0 && progressY <= seekBarHeight)
		{
			// progressY counts pixels up from the slider's bottom edge. Example: height 400 and
			// max 8: progressY 200 maps to level 4 and 400 maps to level 8.
			float progressFloat = mSpeakerLevelMax * (progressY/(float)seekBarHeight);
			
			// The cast truncates, so with maximum 8 and height 400 any progressY under 50 gives
			// level 0.
			int progress = (int)progressFloat;
			
			synchronized(mCommandQueue)
	        {	        			        		        		        	
	        	if(progress >= mSpeakerLevelMin && progress <= mSpeakerLevelMax)
	        	{
	        		mCommandQueue.add(progress);
	        		mFinalVolume = progress;
	        	}				        	
	        	
	        }
			// The thread starts even when nothing was queued above; it then takes whatever is left
			// in the queue, or finds it empty.
			setVolumeTask thread = new setVolumeTask();
            thread.start();			
		}
		
	}
    
    /**
     * Asks for the current speaker level only when initSpeakerVolume found a speaker control.
     */
    private void getSpeakerVolume()
    {
    	if(mSpeakerLevelIndex >= 0)
		{
			mServices.hardwareControl().getAudioLevel(mSpeakerLevelIndex);    
		}
    }
    
    /**
     * Called from setVolumeTask threads while they hold the mCommandQueue monitor, so two sends
     * from this class never overlap.
     */
    private void setVolume(Short volumeLevel)
    {
        CtUtilityLogger.i(TAG,"setting volume level" + volumeLevel);
        mServices.hardwareControl().setAudioLevel(mSpeakerLevelIndex, volumeLevel);
    }
}
