/*
 * Binds up to two on-screen mic profile buttons to device mic profiles and keeps the selected
 * button in step with the device's active profile. show() fills two index maps on first use,
 * registers as a mic listener, requests the active profile and applies the cached one at once. A
 * tap on the already-selected button of a customizable profile asks the listener to edit it; other
 * taps ask the device to load the profile. The device's report then returns through
 * updateMicProfile and a Handler into setCurrentProfile, which moves the selected state between
 * buttons. mItemIndexMap maps a slot (0 or 1) to a profile index, and mProfileIndexMap maps the
 * other way.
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

public class MicProfileSelectionFragmentController implements View.OnClickListener, ProfileSettings.MicListener {

    /***********************************************************************************************
     * Public Data
     **********************************************************************************************/

    public interface Listener {

        /**
         * Show the information of the profile.
         *
         * @param profile The profile.
         */
        void showProfileInfo(int profile);

        /**
         * Edit the profile.
         *
         * @param profile The profile.
         */
        void editProfile(int profile);

    }

    /**********************************************************************************************/

    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/

    public void show() {
        // All of show() needs device services; when they are absent nothing is set up or
        // registered.
        if (null != mServices) {
            // initProfiles must run before the cached profile is applied, because
            // setCurrentProfile finds buttons through mProfileIndexMap, which is empty until then.
            initProfiles();
            mServices.profileSettings().addMicListener(this);
            mServices.profileSettings().getActiveMicProfile();
            // The cached value selects a button at once; the request above may later deliver a
            // newer index through updateMicProfile.
            setCurrentProfile(mServices.profileSettings().getCachedActiveMicProfile());
        }
    }

    public void hide() {
        if (null != mServices) {
            mServices.profileSettings().removeMicListener(this);
        }
    }

    public int getCurrentProfile() {
        return mCurrentProfile;
    }

    public void setListener(Listener listener) {
        assert mListener == null;
        mListener = listener;
    }

    /**********************************************************************************************/

    /***********************************************************************************************
     * Lifecycle
     **********************************************************************************************/

    public MicProfileSelectionFragmentController(int profileCategory, View view, Activity act) {
        mProfileCategory = profileCategory;
        mView = view;
        mActivity = act;
        // The handler binds to the Looper of the constructing thread, so device reports are
        // applied to the buttons on that thread.
        sStaticMicProfileHandler = new StaticMicProfileHandler(this);
    }

    /***********************************************************************************************
     * Event Handlers
     **********************************************************************************************/

    /*
     * Inherited OnClickListener Interface.
     */

    @Override
    public void onClick(View v) {

        int id = -1;
        int profileInfoId = -1;

        CtUtilityLogger.i(TAG, "onClick: " + v.getId());

        // Only the two slot buttons map to a profile; any other view leaves id at -1 and goes only
        // through the validity check below.
        switch (v.getId()) {
            case R.id.prof_btn_3:
                id = mItemIndexMap.get(0);
                break;
            case R.id.prof_btn_6:

                id = mItemIndexMap.get(1);
                break;
        }

        if (mServices.profileSettings().isValidMicProfile(id)) {
            // A selected button is the current profile, so a second tap on an active customizable
            // profile opens editing. A tap on another button, or on an active profile that is not
            // customizable, goes to setProfile.
            if (v.isSelected() && mServices.profileSettings().isMicProfileCustomizable(id)) {
                editProfile(id);
            } else {
                setProfile(id);
            }
        }

        if (-1 != profileInfoId) {
            if (getProfileIconButton(-1).isSelected()) {
                showProfileInfo(profileInfoId);
            }
        }

    }

    /**********************************************************************************************/

    /***********************************************************************************************
     * Private & Protected Methods
     **********************************************************************************************/

    /**
     * Show the selected profile information.
     *
     * @param profile The profile.
     */
    private void showProfileInfo(int profile) {
        if (null != mListener) {
            mListener.showProfileInfo(profile);
        }
    }

    /**
     * Edit the profile.
     *
     * @param profile The profile.
     */
    private void editProfile(int profile) {
        if (null != mListener) {
            mListener.editProfile(profile);
        }
    }

    /**
     * Set the profile.
     *
     * @param profile The profile.
     */
    private void setProfile(int profile) {
        // Check if the selected implicit profile is different.
        if (profile != mSelectedProfile) {
            // Set the selected profile.
            mSelectedProfile = profile;

            // Set as the current profile if the selected profile is different.
            if (mSelectedProfile != mCurrentProfile) {
                // This only sends a request; mCurrentProfile and the buttons change when the
                // device reports back. mSelectedProfile is set first, so tapping the same pending
                // profile again sends no second request until setCurrentProfile resets it.
                mServices.profileSettings().loadMicProfile(mSelectedProfile);
            }

        }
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
                // The old button is cleared before the new one is marked, so at most one slot
                // shows as selected. Profiles without a slot are skipped. E.g. current 4 in slot 0
                // and new 7 in slot 1: slot 0 is cleared and slot 1 is selected. A later 9 with no
                // slot clears slot 1 and leaves none selected.
                if (mServices.profileSettings().isValidMicProfile(mCurrentProfile)) {
                    if (null != mProfileIndexMap.get(mCurrentProfile)) {
                        // Set as unselect the current button.
                        getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(false);
                    }
                }

                // Set the selected (current) profile.
                mCurrentProfile = index;
                // Button view.
                if (null != mProfileIndexMap.get(mCurrentProfile)) {
                    getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(true);
                }
            }

            // Runs for every valid index, even an unchanged one, so a pending tap choice gives way
            // to the profile the device reports.
            mSelectedProfile = mCurrentProfile;
        }
    }

    /**
     * Returns the profile view by the index.
     *
     * @param index The index of the implicit profile view.
     * @return The profile view.
     */
    private View getProfileView(int index) {

        // Slots 0 and 1 map to the two layout containers; any other index returns null.
        View profile = null;

        switch (index) {
            case 0:
                profile = mView.findViewById(R.id.profile_3);
                break;

            case 1:
                profile = mView.findViewById(R.id.profile_6);
                break;
            default:
                break;
        }

        return profile;
    }

    /**
     * Returns the profile icon button by the index.
     *
     * @param index The index of the implicit profile icon button.
     * @return The profile icon button.
     */
    private ImageButton getProfileIconButton(int index) {

        // Uses the same two-slot scheme as getProfileView; any other index returns null.
        ImageButton profileIconButton = null;

        switch (index) {
            case 0:
                profileIconButton = (ImageButton) mView.findViewById(R.id.prof_btn_3);
                break;
            case 1:
                profileIconButton = (ImageButton) mView.findViewById(R.id.prof_btn_6);
                break;
            default:
                break;
        }

        return profileIconButton;
    }

    /**
     * Returns the profile icon image by the index.
     *
     * @param index The index of the implicit profile icon image.
     * @return The profile icon image.
     */
    private ImageView getProfileIconImage(int index) {

        ImageView profileIconImage = null;

        switch (index) {
            case 0:
                profileIconImage = (ImageView) mView.findViewById(R.id.profile_icon_3);
                break;

            case 1:
                profileIconImage = (ImageView) mView.findViewById(R.id.profile_icon_6);
                break;
            default:
                break;
        }

        return profileIconImage;
    }

    /**
     * Returns the profile name text view by the index.
     *
     * @param index The index of the implicit profile name text view.
     * @return The profile name text view.
     */
    private TextView getProfileNameTextView(int index) {

        TextView profileNameTextView = null;

        switch (index) {
            case 0:
                profileNameTextView = (TextView) mView.findViewById(R.id.profile_name_3);
                break;

            case 1:
                profileNameTextView = (TextView) mView.findViewById(R.id.profile_name_6);
                break;
            default:
                break;
        }

        return profileNameTextView;
    }

    /**
     * Initialize the profiles.
     */

    private void initProfiles() {

        CtUtilityLogger.i(TAG, "Init Mic Profile");

        // The maps are built once. A later show() skips the scan when at least one slot was
        // assigned; if none matched, the size stays 0 and the scan repeats on each show().
        if (mItemIndexMap.size() == 0) {
            final byte VOICE_MODE = 0x01;
            final byte VOICE_FX_MODE = 0x04;
            int j = 0;
            int profileIndex = 0;
            // profileIndex counts items across categories in order and is the flat index passed to
            // getMicProfileInfo, while item.m_index is the value stored in the maps.
            for (int i = 0; i < mServices.profileSettings().getMicProfileCategoryCount(); i++) {

                ProfileCategory category = mServices.profileSettings().getMicProfileCategoryRecord(i);

                ArrayList<ProfileItem> profileItems = category.getItems();


                for (ProfileItem item : profileItems) {

                    int itemIndex = 0;
                    byte mode = mServices.profileSettings().getMicProfileInfo(profileIndex).getSubType();

                    // Only the two subtypes above take a slot; other items are skipped but still
                    // advance profileIndex.
                    if ((mode == VOICE_MODE) || (mode == VOICE_FX_MODE)) {
                        CtUtilityLogger.i(TAG, "Selected subtype:" + mode + "ID:" + item.m_id);

                        // Once two slots are filled, break leaves only the inner loop. Later
                        // categories still run, but j stays at 2, so no later item can take a
                        // slot. E.g. qualifying flat items 0, 2 and 5: slots 0 and 1 get items 0
                        // and 2, and item 5 is skipped.
                        if (j >= NumberOfItemsShown) { //to support only 2 modes
                            break;
                        }

                        itemIndex = j;

                        // Both directions are stored: clicks convert a slot to a profile, and
                        // device reports convert a profile to its slot.
                        mProfileIndexMap.put(item.m_index, itemIndex);
                        mItemIndexMap.put(itemIndex, item.m_index);

                        ImageButton button = getProfileIconButton(itemIndex);
                        if (null != button) {
                            button.setOnClickListener(this);
                        }

                        ImageView icon = getProfileIconImage(itemIndex);
                        if (null != icon) {
                            icon.setImageResource(mServices.profileSettings().getMicProfileResource(mItemIndexMap.get(itemIndex), ProfileSettings.ProfileResource.ICON_INFO));
                        }

                        TextView name = getProfileNameTextView(itemIndex);
                        if (null != name) {
                            name.setText(mServices.profileSettings().getMicProfileResource(mItemIndexMap.get(itemIndex), ProfileSettings.ProfileResource.NAME));
                        }
                        View view = getProfileView(itemIndex);
                        // A slot view becomes visible only when it is assigned; an unfilled slot
                        // keeps its layout visibility.
                        view.setVisibility(View.VISIBLE);

                        j++;
                    }
                    profileIndex++;
                }

            }
        }
    }

    @Override
    public void updateMicProfile(int index) {
        CtUtilityLogger.i(getClass().getName(), "updateMicProfile() - Returned index : " + index);
        // The index travels as Message.what, so button changes happen on the handler's Looper
        // thread and not on the caller's.
        sStaticMicProfileHandler.sendEmptyMessage(index);
    }

    /**********************************************************************************************/

    /***********************************************************************************************
     * Protected Data
     **********************************************************************************************/

    private Listener mListener;
    private DeviceServices mServices = AppServices.instance().deviceServices();

    View mView = null;
    static final String TAG = "MicProfileSelectionFragmentController";

    int mProfileCategory = -1;
    int mCurrentProfile = -1;
    int mSelectedProfile = -1;

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>();


    private Activity mActivity;
    /**
     * Caps the slots at two, matching the two sets of view ids in the getters.
     */
    private static final int NumberOfItemsShown = 2;

    @Override
    public void micProfileReady() {
    }

    private static StaticMicProfileHandler sStaticMicProfileHandler;

    /**
     * Holds the controller weakly, so a queued message neither keeps it alive nor reaches it after
     * it has been collected.
     */
    static class StaticMicProfileHandler extends Handler {
        StaticMicProfileHandler(MicProfileSelectionFragmentController target) {
            mTarget = new WeakReference<MicProfileSelectionFragmentController>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            MicProfileSelectionFragmentController target = mTarget.get();

            if (null != target) {
                target.setCurrentProfile(msg.what);
            }
        }

        private WeakReference<MicProfileSelectionFragmentController> mTarget = null;

    }

}
