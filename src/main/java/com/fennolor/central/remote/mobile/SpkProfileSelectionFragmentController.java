/*
 * Drives a picker with four speaker-profile slots inside a given view. On show() it fills up to
 * four slots with matching speaker profiles from the device's profile settings, registers for
 * profile callbacks and marks the active profile's button as selected. Two maps link slot
 * positions and profile indices in both directions, and every lookup between a clicked button, its
 * slot and a profile goes through them. A click either asks the device to load a profile or, on
 * the selected customizable one, hands it to the Listener for editing. Device callbacks pass
 * through two static Handlers, so button state and images change on the handler's thread and not
 * the caller's.
 */
package com.fennolor.central.remote.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.remote.AppServices;
import com.fennolor.central.remote.R;
import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.central.remote.device.ProfileCategory;
import com.fennolor.central.remote.device.ProfileItem;
import com.fennolor.central.remote.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SpkProfileSelectionFragmentController implements View.OnClickListener, ProfileSettings.SpkListener {
    /**
     * Static, so each new controller replaces the handlers of the previous one, and only the most
     * recently constructed controller receives callback-driven updates.
     */
    static StaticSpkProfileSetHandler sStaticSpkProfileSetHandler = null;
    static StaticSpkProfileUpdateHandler sStaticSpkProfileUpdateHandler = null;
    
    private static final String TAG = "SpkProfileSelectionFragmentController";

    /**
     * Number of slots in the layout. initProfiles stops filling once this many profiles are
     * placed, and the id switches below cover positions 0 to 3.
     */
    private static final int NumberOfItemsShown = 4;

    private Activity mActivity;
    private DeviceServices mServices = AppServices.instance().deviceServices();

    View mView = null;

    int mProfileCategory = -1;
    /**
     * mCurrentProfile is the profile the device reported as active. mSelectedProfile is the one
     * last requested by a click, so the two differ while a load is pending. -1 means none.
     */
    int mCurrentProfile = -1;
    int mSelectedProfile = -1;
    
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>();

    private SpkProfileSelectionFragmentController.Listener mListener;

    //=============================================================================================
    // Public/Protected API
    //=============================================================================================

    public SpkProfileSelectionFragmentController(int category, View view, Activity activity) {
        mProfileCategory = 0 ;
        mView = view;
        mActivity = activity ;
        // The no-argument Handler constructor binds each handler to the Looper of the constructing
        // thread, so later callbacks are replayed on that thread.
        sStaticSpkProfileSetHandler = new StaticSpkProfileSetHandler(this);
        sStaticSpkProfileUpdateHandler = new StaticSpkProfileUpdateHandler(this);
    }

    public void show() {
        if(mServices != null) {
            // Slots must be filled before setCurrentProfile runs, because it finds the button
            // through mProfileIndexMap.
            initProfiles();
            // The listener is registered before the active profile is requested, so a later
            // updateSpkProfile callback reaches this controller. Meanwhile the cached value below
            // sets the selection at once.
            mServices.profileSettings().addSpkListener(this);
            mServices.profileSettings().getActiveSpkProfile();
            setCurrentProfile(mServices.profileSettings().getCachedActiveSpkProfile());
        }
    }

    public void hide() {
        if(mServices != null) {
            // Only the settings listener is removed. Messages already queued on the static
            // handlers still reach this controller while it is reachable.
            mServices.profileSettings().removeSpkListener(this);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Interactions
    //---------------------------------------------------------------------------------------------

    public int getCurrentProfile() {
        return mCurrentProfile;
    }

    //---------------------------------------------------------------------------------------------
    // Observer
    //---------------------------------------------------------------------------------------------

    public interface Listener {
        void showProfileInfo(int profile);

        void editProfile(int profile);
    }

    
    //=============================================================================================
    // Public/Protected API
    //=============================================================================================

    public void setListener(SpkProfileSelectionFragmentController.Listener l) {
        // Only one listener is expected. With assertions disabled, a second call simply replaces
        // the first.
        assert mListener == null;
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        int profileInfoIndex = -1;
        int profileIndex = -1;

        // The buttons map to slots 0, 1, 2 and 3 in that order; the layout ids skip 3.
        switch (v.getId()) {
            case R.id.prof_btn_1: {
                    profileIndex = mItemIndexMap.get(0);
                } break;
            case R.id.prof_btn_2: {
                    profileIndex = mItemIndexMap.get(1);
                } break;
            case R.id.prof_btn_4: {
                    profileIndex = mItemIndexMap.get(2);
                } break;
            case R.id.prof_btn_5: {
                    profileIndex = mItemIndexMap.get(3);
                } break;
        }

        // A tap on the button already marked selected, which setCurrentProfile sets for the active
        // profile, opens the editor when that profile is customizable. Any other tap requests a
        // switch.
        if(mServices.profileSettings().isValidSpkProfile(profileIndex)) {
            if(v.isSelected() && mServices.profileSettings().isSpkProfileCustomizable(profileIndex)) {
                editProfile(profileIndex);
            } else {
                setProfile(profileIndex);
            }
        }

        if(profileInfoIndex != -1) {
            if(mServices.profileSettings().isValidSpkProfile(profileInfoIndex)) {
                showProfileInfo(profileInfoIndex);
            }
        }
    }

    private void showProfileInfo(int profileIndex) {
        if(mListener != null) {
            mListener.showProfileInfo(profileIndex);
        }
    }

    private void editProfile(int profileIndex) {
        if(mListener != null) {
            mListener.editProfile(profileIndex);
        }
    }

    private void setProfile(int profileIndex) {
        // Repeated taps on the same pending profile are ignored. Tapping the active profile again
        // after selecting another only records it and sends no device request, because it equals
        // mCurrentProfile.
        if(profileIndex != mSelectedProfile) {
            mSelectedProfile = profileIndex;

            if(profileIndex != mCurrentProfile) {
                mServices.profileSettings().loadSpkProfile(profileIndex);
            }
        }
    }

    @Override
    public void spkProfileReady() {
    }
    
    @Override
    public void updateSpkProfile(int profileIndex) {
        CtUtilityLogger.i(TAG, "updateSpkProfile() - Returned index : " + profileIndex);
        // The profile index travels as Message.what, so setCurrentProfile runs on the handler's
        // thread rather than the callback's.
        sStaticSpkProfileSetHandler.sendEmptyMessage(profileIndex);
    }
    
    /**
     * Ignores invalid indices. Otherwise it clears the selected state of the old slot's button,
     * marks the new one, and syncs mSelectedProfile, which ends any pending click request. Either
     * button step is skipped when that profile has no slot. Example: with current profile 5 in
     * slot 1, an update to profile 7 in slot 3 deselects prof_btn_2 and selects prof_btn_5.
     */
    private void setCurrentProfile(int profileIndex) {
        if(mServices.profileSettings().isValidSpkProfile(profileIndex)) {
            if(profileIndex != mCurrentProfile) {
                if(mServices.profileSettings().isValidSpkProfile(mCurrentProfile)) {
                    if (mProfileIndexMap.get(mCurrentProfile) != null) {
                        ImageButton profileButton = getProfileIconButton(mProfileIndexMap.get(mCurrentProfile));
                        profileButton.setSelected(false);
                    }
                }

                mCurrentProfile = profileIndex;
                if (mProfileIndexMap.get(mCurrentProfile) != null) {
                    ImageButton profileButton = getProfileIconButton(mProfileIndexMap.get(mCurrentProfile));
                    profileButton.setSelected(true);
                }
            }

            mSelectedProfile = mCurrentProfile;
        }
    }

    /**
     * Maps a slot position to its container view. Positions outside 0 to 3 return null. The three
     * lookups below use the same position-to-id order for the slot's button, icon and name.
     */
    private View getProfileView(int index) {
        View profileView = null;
        
        switch (index) {
            case 0: {
                profileView = mView.findViewById(R.id.profile_1);
            } break;
            case 1: {
                profileView = mView.findViewById(R.id.profile_2);
            } break;
            case 2: {
                profileView = mView.findViewById(R.id.profile_4);
            } break;
            case 3: {
                profileView = mView.findViewById(R.id.profile_5);
            } break;
            default : {
            } break;
        }
        
        return profileView;
    }
    
    private ImageButton getProfileIconButton(int index) {
        ImageButton profileIconButton = null;
        
        switch (index) {
            case 0: {
                profileIconButton = (ImageButton) mView.findViewById(R.id.prof_btn_1);
            } break;
            case 1: {
                profileIconButton = (ImageButton) mView.findViewById(R.id.prof_btn_2);
            } break;
            case 2: {
                profileIconButton = (ImageButton) mView.findViewById(R.id.prof_btn_4);
            } break;
            case 3: {
                profileIconButton = (ImageButton) mView.findViewById(R.id.prof_btn_5);
            } break;
            default : {
            } break;
        }
        
        return profileIconButton;
    }

    private ImageView getProfileIconImage(int index) {
        ImageView profileIconImage = null;
        
        switch (index) {
            case 0: {
                profileIconImage = (ImageView) mView.findViewById(R.id.profile_icon_1);
            } break;
            case 1: {
                profileIconImage = (ImageView) mView.findViewById(R.id.profile_icon_2);
            } break;
            case 2: {
                profileIconImage = (ImageView) mView.findViewById(R.id.profile_icon_4);
            } break;
            case 3: {
                profileIconImage = (ImageView) mView.findViewById(R.id.profile_icon_5);
            } break;
            default : {
            } break;
        }
        
        return profileIconImage;
    }

    private TextView getProfileNameTextView(int index) {
        TextView profileNameTextView = null;
        
        switch (index) {
            case 0: {
                profileNameTextView = (TextView) mView.findViewById(R.id.profile_name_1);
            } break;
            case 1: {
                profileNameTextView = (TextView) mView.findViewById(R.id.profile_name_2);
            } break;
            case 2: {
                profileNameTextView = (TextView) mView.findViewById(R.id.profile_name_4);
            } break;
            case 3: {
                profileNameTextView = (TextView) mView.findViewById(R.id.profile_name_5);
            } break;
            default : {
            } break;
        }
        
        return profileNameTextView;
    }

    //=============================================================================================
    // Private API
    //=============================================================================================

    //---------------------------------------------------------------------------------------------
    // Initialization Logic
    //---------------------------------------------------------------------------------------------

    private void initProfiles() {
        // Runs only once per controller, because later show() calls find mItemIndexMap filled. A
        // scan that matched nothing leaves the map empty, and it is repeated on the next show().
        if (mItemIndexMap.size() == 0) {
            int categoryCount = mServices.profileSettings().getSpkProfileCategoryCount();
            int noOfProfile = 0;
            // index counts items across all categories and is the argument to getSpkProfileInfo.
            // The slot maps, however, are keyed by each item's own m_index.
            int index = 0;

            // Type and subtype codes that the filter below compares against.
            byte music = 2;
            byte movie = 1;

            byte wSound = 1;
            byte nMode = 2;
            byte sVolume = 4;
            byte sbx = 3;

            for (int i = 0; i < categoryCount; i++) {
                ProfileCategory profCategory = mServices.profileSettings().getSpkProfileCategoryRecord(i);
                ArrayList<ProfileItem> profileList = profCategory.getItems();

                for (ProfileItem pi : profileList) {
                    // Items without profile info are skipped but still advance index.
                    if(mServices.profileSettings().getSpkProfileInfo(index) != null) {
                        byte subType = mServices.profileSettings().getSpkProfileInfo(index).getSubType();
                        byte type = mServices.profileSettings().getSpkProfileInfo(index).getType();

                        CtUtilityLogger.i(TAG, "j:" + index + " type:" + type + "subtype:"
                                + subType);

                        // Smart volume Music, SBX Music, Night Mode (Movie), Warm Sound Music
                        if (((subType == sVolume) && (type == music))
                                || ((subType == sbx) && (type == music))
                                || ((subType == nMode) && (type == movie))
                                || ((subType == wSound) && (type == music))) {

                            CtUtilityLogger.i(TAG, "Selected type:" + type + "subtype:"
                                    + subType + "ID:"
                                    + pi.m_id);

                            // Matches take slots in scan order. The first match goes to position 0
                            // (prof_btn_1, profile_1) and the fourth to position 3 (prof_btn_5,
                            // profile_5). Once four are placed, the next match leaves the inner
                            // loop with break. That skips the rest of that category and that
                            // item's index++, and the outer loop continues with the next category.
                            if (noOfProfile < NumberOfItemsShown) {
                                int iPosition = noOfProfile;
                                mProfileIndexMap.put(pi.m_index, iPosition);
                                mItemIndexMap.put(iPosition, pi.m_index);
                                
                                ImageButton p = getProfileIconButton(iPosition);

                                // Only logged; the measured size is not used.
                                CtUtilityLogger.d(TAG, "button height is " + p.getMeasuredHeight()) ;
                                CtUtilityLogger.d(TAG, "button width is " + p.getMeasuredWidth()) ;
                                
                                // Only buttons of filled slots get this controller as click
                                // listener, so unfilled slots never reach onClick.
                                p.setOnClickListener(this);

                                ImageView iv = getProfileIconImage(iPosition);
                                if(iv != null) {
                                    iv.setImageResource(mServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(iPosition), ProfileSettings.ProfileResource.ICON_INFO));
                                }

                                TextView tv = getProfileNameTextView(iPosition);
                                if(tv != null) {
                                    tv.setText(mServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(iPosition), ProfileSettings.ProfileResource.NAME));
                                }
                                
                                // Only filled slots are made visible here. Unfilled slots keep
                                // whatever visibility the layout gives them.
                                getProfileView(iPosition).setVisibility(View.VISIBLE);
                                noOfProfile++;
                            } else {
                                break;
                            }
                        }
                    }
                    index++;
                }
            }
        }
    }

    @Override
    public void updateSpkProfileImage() {
        // The handler never reads the message number; the post only moves the image refresh onto
        // the handler's thread.
        sStaticSpkProfileUpdateHandler.sendEmptyMessage(1);
    }
    
    public void updateSpeakerProfileImageViaHandler() {
        CtUtilityLogger.i(TAG, "updateSpkProfileImage()");
        // Walks the profile indices shown in slots, finds each slot's button through
        // mProfileIndexMap, and sets its BUTTON image resource.
        Iterator<Integer> iter = mItemIndexMap.values().iterator();

        while (iter.hasNext()) {
            int spkProfileIndex = iter.next();
            ImageButton p = getProfileIconButton(mProfileIndexMap.get(spkProfileIndex));
            
            if(p != null) {
                p.setImageResource(mServices.profileSettings().getSpkProfileResource(spkProfileIndex, ProfileSettings.ProfileResource.BUTTON));
            }
        }
    }

    static class StaticSpkProfileSetHandler extends Handler {

        /**
         * A weak reference, so the static handler field does not keep the controller alive, nor
         * the Activity and views it holds. A message that arrives after collection is dropped.
         */
        WeakReference<SpkProfileSelectionFragmentController> mTarget = null;

        StaticSpkProfileSetHandler(SpkProfileSelectionFragmentController target) {
            mTarget = new WeakReference<SpkProfileSelectionFragmentController>(target);
        }

        @Override
        public void handleMessage(Message m) {
            SpkProfileSelectionFragmentController target = mTarget.get();

            if (target != null) {
                target.setCurrentProfile(m.what);
            }
        }
    }
    
    static class StaticSpkProfileUpdateHandler extends Handler {

        /**
         * Same weak-reference pattern as StaticSpkProfileSetHandler, here driving the image
         * refresh.
         */
        WeakReference<SpkProfileSelectionFragmentController> mTarget = null;

        StaticSpkProfileUpdateHandler(SpkProfileSelectionFragmentController target) {
            mTarget = new WeakReference<SpkProfileSelectionFragmentController>(target);
        }

        @Override
        public void handleMessage(Message m) {
            SpkProfileSelectionFragmentController target = mTarget.get();

            if (target != null) {
                target.updateSpeakerProfileImageViaHandler();
            }
        }
    }
}
