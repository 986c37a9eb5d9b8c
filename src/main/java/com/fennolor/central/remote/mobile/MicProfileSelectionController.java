/*
 * Tracks the mic profile the device reports as active and tells a listener that profile's category
 * once. show() registers this object as a mic listener and then requests the active profile. The
 * reply reaches updateMicProfile, which posts the index to a Handler, and the handler calls
 * setCurrentProfile on its Looper thread. setCurrentProfile checks the index, stores it, derives
 * its category and calls showCategory only for the first profile it applies. The listener must be
 * set before the first valid update, because mListener is called without a null check.
 */
package com.fennolor.central.remote.mobile;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.fennolor.central.remote.AppServices;
import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.central.remote.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class MicProfileSelectionController implements ProfileSettings.MicListener {

    /***********************************************************************************************
     * Public Data
     **********************************************************************************************/

    public interface Listener {

        /**
         * Show the profile category.
         */
        void showCategory(int profileCategory);

        /**
         * Edit the profile.
         */

        void editProfile(int profile);

    }

    /**********************************************************************************************/

    public void show() {
        // Registration comes before the request so that the reply to getActiveProfile can reach
        // updateMicProfile.
        mServices.profileSettings().addMicListener(this);
        getActiveProfile();
    }

    public void hide() {
        mServices.profileSettings().removeMicListener(this);
    }

    public int getActiveProfileCategory() {
        return mCurrentProfileCategory;
    }

    public void setListener(Listener listener) {
        // One listener is expected; the assert runs only when assertions are enabled, and
        // otherwise a second call replaces the first listener.
        assert mListener == null;
        mListener = listener;
    }

    /***********************************************************************************************
     * Lifecycle
     **********************************************************************************************/

    public MicProfileSelectionController(Activity act) {
        CtUtilityLogger.i(TAG, "Constructor");
        mAct = act;
        // The handler binds to the Looper of the thread running this constructor, so updates are
        // applied on that thread. Each controller has its own handler, so its updates reach it.
        mStaticMicProfileSetHandler = new StaticMicProfileSetHandler(this);
    }

    /***********************************************************************************************
     * Event Handlers
     **********************************************************************************************/

    /*
     * Inherited MicListener Interface.
     */

    @Override
    public void micProfileReady() {

    }

    /***********************************************************************************************
     * Private & Protected Methods
     **********************************************************************************************/

    public int getCurrentProfile() {
        return mCurrentProfile;
    }

    /**
     * Sets the button as the current profile.
     *
     * @param index The index of the button.
     */
    private void setCurrentProfile(int index) {
        // Check if the id is valid.
        if (mServices.profileSettings().isValidMicProfile(index)) {
            // Check if the current index and the given index is different.
            if (index != mCurrentProfile) {

                // Set the selected (current) profile.

                CtUtilityLogger.i(getClass().getName(), "setCurrentProfile() - index : " + index);
                mCurrentProfile = index;

                // The selected profile is always kept equal to the current one here; this class
                // never sets it apart.
                mSelectedProfile = mCurrentProfile;

                mCurrentProfileCategory = mServices.profileSettings().getMicProfileCategory(mSelectedProfile);
                // The flag latches after the first valid change. Later changes update
                // mCurrentProfileCategory, readable through getActiveProfileCategory, without
                // calling showCategory. E.g. updates 3 then 5: showCategory fires for 3's category
                // only.
                if (!m_categoryInitDone) {
                    mListener.showCategory(mCurrentProfileCategory);
                    m_categoryInitDone = true;
                }
            }
        }
    }

    public void getActiveProfile() {
        // The return value, if any, is not used; the controller learns the index when
        // updateMicProfile is called with it.
        mServices.profileSettings().getActiveMicProfile();
    }


    @Override
    public void updateMicProfile(int index) {
        CtUtilityLogger.i(getClass().getName(), "updateMicProfile() - Returned index : " + index);
        // The index travels as Message.what, so setCurrentProfile runs on the handler's thread
        // rather than the caller's.
        mStaticMicProfileSetHandler.sendEmptyMessage(index);
    }

    /***********************************************************************************************
     * Protected Data
     **********************************************************************************************/

    private Listener mListener;
    private DeviceServices mServices = AppServices.instance().deviceServices();

    private static final String TAG = "MicProfilesController";
    int mCurrentProfileCategory = 0;
    /**
     * -1 marks that no profile has been applied yet, so the first valid index other than -1 is
     * always taken.
     */
    int mCurrentProfile = -1;
    int mSelectedProfile = -1;
    boolean m_categoryInitDone = false;

    private Activity mAct;
    StaticMicProfileSetHandler mStaticMicProfileSetHandler = null;

    /**
     * Holds the controller only weakly, so a queued message does not keep it alive.
     */
    static class StaticMicProfileSetHandler extends Handler {
        StaticMicProfileSetHandler(MicProfileSelectionController target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message m) {
            // If the controller has already been collected, the message is dropped.
            MicProfileSelectionController target = mTarget.get();
            if (target != null)
                target.setCurrentProfile(m.what);
        }

        WeakReference<MicProfileSelectionController> mTarget = null;

    }

}
