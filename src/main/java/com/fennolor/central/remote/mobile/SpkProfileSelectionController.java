/*
 * Tracks the speaker profile the device reports as active and tells a listener that profile's
 * category once. show() registers as a speaker listener, asks for the button state when the
 * hardware supports it, and applies the cached active profile at once. Later reports arrive in
 * updateSpkProfile and go straight to setCurrentProfile on the calling thread, with no Handler.
 * setCurrentProfile checks the index, stores it as current and selected, and derives its category.
 * The listener must be set before show(), because show() may call showCategory and mListener is
 * not null-checked.
 */
package com.fennolor.central.remote.mobile;

import android.app.Activity;

import com.fennolor.central.remote.AppServices;
import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.central.remote.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

public class SpkProfileSelectionController implements ProfileSettings.SpkListener {

	
	/***********************************************************************************************
	 *Public Data
	 **********************************************************************************************/

    public interface Listener {
	    
	    /**
	     * Show the profile category.
	     */	    
	    void showCategory(int profileCategory);
	    	    
	    /**
	     * Edit the profile.
	     */
	    
	    public void editProfile(int profile);
	
	}
	    
	 /**********************************************************************************************/
	
	public void show() 	{
		mServices.profileSettings().addSpkListener(this);
		// The button state is requested only on hardware that reports support for it; any result
		// is not used here.
		if(mServices.hardwareControl().supportSBXMasterEnable()) {
			mServices.hardwareControl().getButtonState();
		}
		// The cached value is applied synchronously, so a valid index can trigger showCategory
		// inside show().
		setCurrentProfile(mServices.profileSettings().getCachedActiveSpkProfile());
	}

	public void hide() 	{
		mServices.profileSettings().removeSpkListener(this);
	}

	public int getActiveProfileCategory() {
		return mCurrentProfileCategory;
	}

	public void setListener(Listener listener) {
		assert mListener == null;
		mListener = listener;
	}

	/***********************************************************************************************
	 * Lifecycle
	 **********************************************************************************************/
	
	 public SpkProfileSelectionController(Activity act)
	 {
		 CtUtilityLogger.i(TAG, "Constructor");
		  mAct = act;
	 }

	 /***********************************************************************************************
	  * Event Handlers
	  **********************************************************************************************/

	 /*
		 * Inherited SpkListener Interface.
		 */

	@Override
	public void spkProfileReady() {

	}
	
	 /***********************************************************************************************
	  * Private & Protected Methods
	  **********************************************************************************************/

    public int getCurrentProfile() {
        return mCurrentProfile;
    }

    @Override
    public void updateSpkProfile(int index) {
    	CtUtilityLogger.i(getClass().getName(), "updateSpkProfile() - Returned index : " + index);
    	// No Handler is used: setCurrentProfile, and possibly showCategory, run on whatever thread
    	// calls updateSpkProfile.
    	setCurrentProfile(index);
	}
    
    @Override
    public void updateSpkProfileImage() {
	}
    

	/**
	* Sets the button as the current profile.
	*
	* @param index The index of the button.
	*/
	private void setCurrentProfile(int index) {    
		// Check if the id is valid.
		if (mServices.profileSettings().isValidSpkProfile(index)) {
			// Check if the current index and the given index is different.
	    	if (index != mCurrentProfile) {
		    	
	    		// Set the selected (current) profile.
		    
		    	CtUtilityLogger.i(getClass().getName(), "setCurrentProfile() - index : " + index);
		    	mCurrentProfile = index;
		    	
		    	mSelectedProfile = mCurrentProfile;

				mCurrentProfileCategory = mServices.profileSettings().getSpkProfileCategory(mSelectedProfile);
				// The flag latches after the first valid change, so later profiles only update
				// mCurrentProfileCategory. E.g. profiles 2 then 6: showCategory fires for 2's
				// category only.
				if (!m_categoryInitDone) {
					mListener.showCategory(mCurrentProfileCategory);
					m_categoryInitDone = true;
				}
	    	}
		}
	}
	

	/***********************************************************************************************
	 * Protected Data
	 **********************************************************************************************/

    private Listener mListener;
    private DeviceServices mServices = AppServices.instance().deviceServices();

	private static final String TAG = "SpkProfilesController";	
	int mCurrentProfileCategory = 0;	
	/**
	 * -1 marks that no profile has been applied yet, so the first valid index other than -1 is
	 * always taken.
	 */
	int mCurrentProfile = -1;	
    int mSelectedProfile = -1;
    boolean m_categoryInitDone = false;

    private Activity mAct;
	
}
