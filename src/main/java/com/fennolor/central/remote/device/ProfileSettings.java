/*
 * Builds speaker (device type 0x00) and microphone (type 0x01) profile catalogs from a
 * DeviceControl, and passes device notifications on to registered listeners. Each profile index
 * the device reports is turned into a category/item entry holding string and drawable resource
 * ids. The catalogs, counts and SBX flag are static, so every instance shares them, while
 * listeners and cached active indices belong to each instance. The first listener attaches an
 * Observer and builds the catalogs. The observer then sends profile-ready, active-profile,
 * hardware-button and device-event payloads to handlers that rebuild, cache, redraw or reset.
 */
package com.fennolor.central.remote.device;

import android.annotation.SuppressLint;

import com.fennolor.central.remote.ListenersChecker;
import com.fennolor.central.remote.R;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetProfileCallback;
import com.fennolor.logic.device.ProfileReadyCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileSettings {
	private final static String TAG = "ProfileSettings";
	/**
	 * Shared SBX state, set from bit 0 of a hardware button report; it picks between the normal
	 * and "sbxoff" icon sets and button selectors in getSpkProfileResource.
	 */
	private static boolean mSBXBtnEnable = false;
	/**
	 * Zero means the speaker catalog is not built: initSpkProfileSettings rebuilds only while this
	 * is zero, and reset puts it back to zero.
	 */
	private static int NumSpkProfiles = 0;
	private static int NumMicProfiles = 0;
	/**
	 * A category's position in this list equals its id, because each new category gets the current
	 * list size as its id when it is appended.
	 */
	private static ArrayList<ProfileCategory> mSpkProfileCategories = new ArrayList<ProfileCategory>();
	private static ArrayList<ProfileCategory> mMicProfileCategories = new ArrayList<ProfileCategory>();
	/**
	 * Keyed by device profile index; each value maps CATEGORY to a category id and ITEM to the
	 * item's position in that category. Only indices with a recognised type and subtype get an
	 * entry, so this map also decides whether an index is valid.
	 */
	@SuppressLint("UseSparseArrays") private static Map<Integer, Map<ProfileIndex, Integer>> mSpkProfileMap = new HashMap<Integer, Map<ProfileIndex, Integer>>();
	@SuppressLint("UseSparseArrays") private static Map<Integer, Map<ProfileIndex, Integer>> mMicProfileMap = new HashMap<Integer, Map<ProfileIndex, Integer>>();
	/**
	 * -1 means the device has not yet reported an active profile; handleData fills these and reset
	 * clears them.
	 */
	private byte m_actSpkProfileCached = -1;
	private byte m_actMicProfileCached = -1;
	/**
	 * Sets make a repeated registration a no-op; the combined size of both sets controls when the
	 * observer is attached and detached.
	 */
	private HashSet<MicListener> mMicListeners = new HashSet<MicListener>();
	private HashSet<SpkListener> mSpkListeners = new HashSet<SpkListener>();
	private DeviceControl mServices = null;

	/**
	 * Catalogs are built here only if the device is already ready. Otherwise they stay empty until
	 * a first listener registers or a ProfileReadyCallback arrives. The observer is not attached
	 * here, only by checkAndAddObserver.
	 */
	public ProfileSettings(DeviceControl deviceControl) {
		mServices = deviceControl;
		if (mServices.isDeviceReady()) {
			initSpkProfileSettings();
			initMicProfileSettings();
		}
	}

	/**
	 * Drops all listeners, detaches the observer and clears the catalogs; because the catalogs are
	 * static, this empties them for every instance.
	 */
	void cleanupListeners() {
		CtUtilityLogger.v(TAG, "cleanupListeners()");
		ListenersChecker.check(TAG, mSpkListeners);
		ListenersChecker.check(TAG, mMicListeners);
		mSpkListeners.clear();
		mMicListeners.clear();
		mServices.deleteObserver(mObserver);
		reset();
	}

	/**
	 * Nulls the listener sets and the DeviceControl, so the instance must not be used after this
	 * call.
	 */
	void cleanup() {
		CtUtilityLogger.v(TAG, "cleanup()");
		cleanupListeners();
		mSpkListeners = null;
		mMicListeners = null;
		mServices = null;
	}

	/**
	 * Setting the counts back to zero makes the next init call query the device and rebuild both
	 * catalogs from scratch.
	 */
	void reset() {
		NumSpkProfiles = 0;
		NumMicProfiles = 0;
		m_actSpkProfileCached = -1;
		m_actMicProfileCached = -1;
		mSBXBtnEnable = false;
		mSpkProfileCategories.clear();
		mSpkProfileMap.clear();
		mMicProfileCategories.clear();
		mMicProfileMap.clear();
	}

	/**
	 * A listener that is already registered is ignored, so only a new registration can attach the
	 * observer.
	 */
	public void addMicListener(MicListener listener) {
		if (!mMicListeners.contains(listener)) {
			mMicListeners.add(listener);
			checkAndAddObserver();
		}
	}

	public void removeMicListener(MicListener listener) {
		if (mMicListeners.contains(listener)) {
			mMicListeners.remove(listener);
			checkAndRemoveObserver();
		}
	}

	public void addSpkListener(SpkListener listener) {
		if (!mSpkListeners.contains(listener)) {
			mSpkListeners.add(listener);
			checkAndAddObserver();
		}
	}

	public void removeSpkListener(SpkListener listener) {
		if (mSpkListeners.contains(listener)) {
			mSpkListeners.remove(listener);
			checkAndRemoveObserver();
		}
	}

	/**
	 * Acts only on the step from zero to one listener in total. For example, adding a speaker
	 * listener and then a mic listener gives totals 1 and then 2, so the observer is added and the
	 * catalogs initialised once.
	 */
	private void checkAndAddObserver() {
		int totalListeners = mMicListeners.size() + mSpkListeners.size();
		if (totalListeners == 1) {
			mServices.addObserver(mObserver);
			initSpkProfileSettings();
			initMicProfileSettings();
		}
	}

	/**
	 * Detaches once the last listener of either kind is gone; the catalogs stay built.
	 */
	private void checkAndRemoveObserver() {
		int totalListeners = mMicListeners.size() + mSpkListeners.size();
		if (totalListeners == 0) {
			mServices.deleteObserver(mObserver);
		}
	}

	/**
	 * While the count is zero, asks the device how many playback profiles exist, rebuilds the list
	 * and map for indices 0 to n-1, and tells speaker listeners. After that, even if nothing was
	 * rebuilt, it requests the active profile inside an open/close pair. The call's return is not
	 * used; the cache is filled in handleData.
	 */
	private void initSpkProfileSettings() {
		if (NumSpkProfiles == 0) {
			// If the device reports zero profiles, the count stays zero, so the next call asks
			// again.
			NumSpkProfiles = mServices.getNumProfile((byte)0x00);

			mSpkProfileCategories.clear();
			mSpkProfileMap.clear();
			for (int idx=0; idx < NumSpkProfiles; idx++) {
				addSpkProfileItem(idx);
			}
			// Listeners are iterated over a copy, so a callback that adds or removes a listener
			// does not disturb the loop.
			LinkedList<SpkListener> temp = new LinkedList<SpkListener>(mSpkListeners);
			Iterator<SpkListener> iTemp = temp.iterator();
			while (iTemp.hasNext()) {
				iTemp.next().spkProfileReady();
			}
		}

		// close is reached only when open succeeded.
		if (NumSpkProfiles > 0 && mServices.open(this)) {
			getActiveSpkProfile();
			mServices.close(this);
		}
	}

	/**
	 * Turns one device profile index into a catalog entry. The type selects the category (1
	 * movies, 2 music, 3 gaming), and subtype 0 to 4 selects the name and popup icon. Any other
	 * pair adds nothing, so that index stays invalid. The category, tablet, mobile, thumb and
	 * default icons stay -1 here.
	 */
	private void addSpkProfileItem(int index) {
		boolean addProfile = true;
		// An index already in the map returns early, so repeated builds never duplicate items.
		if (mSpkProfileMap.containsKey(index)) {
			addProfile = false;	// Already exists
		}
		if (!addProfile) {
			return;
		}
		stProfileInfo profileInfo = getSpkProfileInfo(index);
		byte category = profileInfo.getType();
		byte profile = profileInfo.getSubType();
		int catName = -1;
		int catIcon = -1;
		int catIconPopUp = -1;
		int profileName = -1;
		int profileIcon_Tablet = -1;
		int profileIcon_Tablet_SbxOff = -1;
		int profileIcon_Mobile = -1;
		int profileIcon_Mobile_SbxOff = -1;
		int profileIconThumb = -1;
		int profileIconPopup = -1;
		int profileIcon_Default = -1;
		// Example: type 2, subtype 1 gives the music category, named spk_profile_warm_sound, with
		// the warm_sound popup icon.
		switch (category) {
			case 1:	// movies
				catName = R.string.profile_cat_movies;
				switch (profile) {
					case 0:
						profileName = R.string.profile_cat_movies;
						break;

					case 1:
						profileName = R.string.spk_profile_dynamic_boost;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 2:
						profileName = R.string.spk_profile_night_mode;
						profileIconPopup = R.drawable.night_mode;
						break;

					case 3:
						profileName = R.string.spk_profile_loud_mode;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 4:
						profileName = R.string.spk_profile_clear_dialog;
						profileIconPopup = R.drawable.sbx_default;
						break;

					default:
						addProfile = false;
						break;
				}
				break;

			case 2:	// music
				catName = R.string.profile_cat_music;
				switch (profile) {
					case 0:
						profileName = R.string.profile_cat_music;
						break;

					case 1:
						profileName = R.string.spk_profile_warm_sound;
						profileIconPopup = R.drawable.warm_sound;
						break;

					case 2:
						profileName = R.string.spk_profile_vocal_purity;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 3:
						profileName = R.string.spk_profile_sbx_default;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 4:
						profileName = R.string.spk_profile_smart_volume;
						profileIconPopup = R.drawable.smart_volume;
						break;

					default:
						addProfile = false;
						break;
				}
				break;

			case 3:	// gaming
				catName = R.string.profile_cat_gaming;
				switch (profile) {
					case 0:
						profileName = R.string.profile_cat_gaming;
						break;

					case 1:
						profileName = R.string.spk_profile_positional_audio;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 2:
						profileName = R.string.spk_profile_cinematic_action;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 3:
						profileName = R.string.spk_profile_stadium_surround;
						profileIconPopup = R.drawable.sbx_default;
						break;

					case 4:
						profileName = R.string.spk_profile_clear_comms;
						profileIconPopup = R.drawable.sbx_default;
						break;

					default:
						addProfile = false;
						break;
				}
				break;

			default:
				addProfile = false;
				break;
		}
		// The category is found by comparing name resource ids. Example: indices 0, 1, 2 with
		// types 1, 2, 1 give movies as id 0 and music as id 1. Index 2 becomes movies item 1, so
		// the map holds 2 → {CATEGORY 0, ITEM 1}.
		if (addProfile) {
			int catId = -1;
			Iterator<ProfileCategory> iCat = mSpkProfileCategories.iterator();
			while (iCat.hasNext()) {
				ProfileCategory cat = iCat.next();
				if (cat.getName() == catName) {
					catId = cat.getId();
					break;
				}
			}
			if (catId < 0) {
				catId = mSpkProfileCategories.size();
				ProfileCategory profileCategory = new ProfileCategory(
						catId, catName, catIcon, catIconPopUp, new ArrayList<ProfileItem>()
				);
				mSpkProfileCategories.add(profileCategory);
			}
			// The item id is the position the new item will take in its category's list.
			int itemId = mSpkProfileCategories.get(catId).getItems().size();
			ProfileItem profileItem = new ProfileItem(
					itemId, index, profileName, profileIcon_Tablet, profileIcon_Tablet_SbxOff, profileIcon_Mobile, profileIcon_Mobile_SbxOff, profileIconThumb, profileIconPopup, profileIcon_Default
			);
			mSpkProfileCategories.get(catId).addItem(profileItem);
			Map<ProfileIndex, Integer> itemMap = new HashMap<ProfileIndex, Integer>();
			itemMap.put(ProfileIndex.CATEGORY, Integer.valueOf(catId));
			itemMap.put(ProfileIndex.ITEM, Integer.valueOf(itemId));
			mSpkProfileMap.put(index, itemMap);
		}
	}

	/**
	 * Same flow as initSpkProfileSettings, but for the recording type 0x01 and the mic listeners.
	 */
	private void initMicProfileSettings() {
		if (NumMicProfiles == 0) {
			NumMicProfiles = mServices.getNumProfile((byte)0x01);

			mMicProfileCategories.clear();
			mMicProfileMap.clear();
			for (int idx=0; idx < NumMicProfiles; idx++) {
				addMicProfileItem(idx);
			}
			LinkedList<MicListener> temp = new LinkedList<MicListener>(mMicListeners);
			Iterator<MicListener> iTemp = temp.iterator();
			while (iTemp.hasNext()) {
				iTemp.next().micProfileReady();
			}
		}

		if (NumMicProfiles > 0 && mServices.open(this)) {
			getActiveMicProfile();
			mServices.close(this);
		}
	}

	/**
	 * Accepts only type 0x41 with subtypes 0 to 4, and puts all of them in a single category named
	 * profile_cat_no_title. Anything else is left out of the catalog.
	 */
	private void addMicProfileItem(int index) {
		boolean addProfile = true;
		if (mMicProfileMap.containsKey(index)) {
			addProfile = false;	// Already exists
		}
		if (!addProfile) {
			return;
		}
		stProfileInfo profileInfo = getMicProfileInfo(index);
		byte category = profileInfo.getType();
		byte profile = profileInfo.getSubType();
		int catName = -1;
		int catIcon = -1;
		int catIconPopup = -1;
		int profileName = -1;
		int profileIcon = -1;
		int profileIcon_SbxOff = -1;
		int profileIconThumb = -1;
		int profileIconPopup = -1;
		int profileIcon_Default = -1;
		switch (category) {
			case 0x41:	// phone
				catName = R.string.profile_cat_no_title;
				switch (profile) {
					case 0:
						profileName = R.string.mic_profile_undefined;
						break;

					case 1:
						profileName = R.string.mic_profile_voice_call;
						profileIconPopup = R.drawable.voice_call;
						break;

					case 2:
						profileName = R.string.mic_profile_voice_focus;
						profileIconPopup = R.drawable.voice_call;
						break;

					case 3:
						profileName = R.string.mic_profile_voice_recognition;
						profileIconPopup = R.drawable.voice_call;
						break;

					case 4:
						profileName = R.string.mic_profile_voice_fx;
						profileIconPopup = R.drawable.voice_fx;
						break;

					default:
						addProfile = false;
						break;
				}
				break;

			default:
				addProfile = false;
				break;
		}
		if (addProfile) {
			int catId = -1;
			Iterator<ProfileCategory> iCat = mMicProfileCategories.iterator();
			while (iCat.hasNext()) {
				ProfileCategory cat = iCat.next();
				if (cat.getName() == catName) {
					catId = cat.getId();
					break;
				}
			}
			if (catId < 0) {
				catId = mMicProfileCategories.size();
				ProfileCategory profileCategory = new ProfileCategory(
						catId, catName, catIcon, catIconPopup, new ArrayList<ProfileItem>()
				);
				mMicProfileCategories.add(profileCategory);
			}
			int itemId = mMicProfileCategories.get(catId).getItems().size();
			// The same icon and sbx-off icon are passed for both the tablet and mobile slots,
			// since mic profiles have no separate set.
			ProfileItem profileItem = new ProfileItem(
					itemId, index, profileName, profileIcon, profileIcon_SbxOff, profileIcon, profileIcon_SbxOff, profileIconThumb, profileIconPopup, profileIcon_Default
			);
			mMicProfileCategories.get(catId).addItem(profileItem);
			Map<ProfileIndex, Integer> itemMap = new HashMap<ProfileIndex, Integer>();
			itemMap.put(ProfileIndex.CATEGORY, Integer.valueOf(catId));
			itemMap.put(ProfileIndex.ITEM, Integer.valueOf(itemId));
			mMicProfileMap.put(index, itemMap);
		}
	}

	public int getSpkProfileCategoryCount() {
		return mSpkProfileCategories.size();
	}

	public int getMicProfileCategoryCount() {
		return mMicProfileCategories.size();
	}

	/**
	 * Returns null for an out-of-range id instead of throwing.
	 */
	public ProfileCategory getSpkProfileCategoryRecord(int category) {
		return (category >= 0 && category < mSpkProfileCategories.size()) ? mSpkProfileCategories.get(category) : null;
	}

	public ProfileCategory getMicProfileCategoryRecord(int category) {
		return (category >= 0 && category < mMicProfileCategories.size()) ? mMicProfileCategories.get(category) : null;
	}

	/**
	 * These flag queries go to the device on every call rather than to the catalog, and give false
	 * when the device returns no info.
	 */
	public boolean isSpkProfileUpdatable(int index) {
		stProfileInfo profileInfo = getSpkProfileInfo(index);
		return ((profileInfo != null) ? profileInfo.isUpdatable() : false);
	}

	public boolean isMicProfileUpdatable(int index) {
		stProfileInfo profileInfo = getMicProfileInfo(index);
		return ((profileInfo != null) ? profileInfo.isUpdatable() : false);
	}

	public boolean isSpkProfileCustomizable(int index) {
		stProfileInfo profileInfo = getSpkProfileInfo(index);
		return ((profileInfo != null) ? profileInfo.isCustomizable() : false);
	}

	public boolean isMicProfileCustomizable(int index) {
		stProfileInfo profileInfo = getMicProfileInfo(index);
		return ((profileInfo != null) ? profileInfo.isCustomizable() : false);
	}

	public boolean isSpkProfileAutoSave(int index) {
		stProfileInfo profileInfo = getSpkProfileInfo(index);
		return ((profileInfo != null) ? profileInfo.isAutoSave() : false);
	}

	public boolean isMicProfileAutoSave(int index) {
		stProfileInfo profileInfo = getMicProfileInfo(index);
		return ((profileInfo != null) ? profileInfo.isAutoSave() : false);
	}

	public stProfileInfo getSpkProfileInfo(int index) {
		return mServices.getProfileInfo((byte)0x00, index);
	}

	public stProfileInfo getMicProfileInfo(int index) {
		return mServices.getProfileInfo((byte)0x01, index);
	}

	/**
	 * Returns -1 for an index that is not in the catalog.
	 */
	public int getSpkProfileCategory(int index) {
		Map<ProfileIndex, Integer> itemMap = mSpkProfileMap.get(index);
		return (itemMap != null) ? itemMap.get(ProfileIndex.CATEGORY).intValue() : -1;
	}

	/**
	 * Maps the category back to the device type number by its name resource (movies 1, music 2,
	 * gaming 3), reversing the switch in addSpkProfileItem; returns 0 for an unknown index.
	 */
	public byte getSpkProfileCategoryType(int index) {
		byte profileCatType = 0;
		int profileCatIndex = getSpkProfileCategory(index);
		if (profileCatIndex != -1) {
			ProfileCategory cat = getSpkProfileCategoryRecord(profileCatIndex);
			switch (cat.getName()) {
				case R.string.profile_cat_music: profileCatType = 2; break;
				case R.string.profile_cat_movies: profileCatType = 1; break;
				case R.string.profile_cat_gaming: profileCatType = 3; break;
			}
		}
		return profileCatType;
	}

	public int getMicProfileCategory(int index) {
		Map<ProfileIndex, Integer> itemMap = mMicProfileMap.get(index);
		return (itemMap != null) ? itemMap.get(ProfileIndex.CATEGORY).intValue() : -1;
	}

	/**
	 * Indices not in the catalog are ignored. After loading, the active profile is requested again
	 * so the cache and listeners follow the change.
	 */
	public void loadMicProfile(int index) {
		if (isValidMicProfile(index)) {
			mServices.loadProfile((byte)0x01, index);
			getActiveMicProfile();
		}
	}

	public void loadSpkProfile(int index) {
		if (isValidSpkProfile(index)) {
			mServices.loadProfile((byte)0x00, index);
			getActiveSpkProfile();
		}
	}

	/**
	 * Indices not in the catalog are ignored.
	 */
	public void saveMicProfile(int index) {
		if (isValidMicProfile(index)) {
			mServices.saveProfile((byte)0x01, index);
		}
	}

	public void saveSpkProfile(int index) {
		if (isValidSpkProfile(index)) {
			mServices.saveProfile((byte)0x00, index);
		}
	}

	/**
	 * Restores, then loads the same index, so the restored settings become active and the active
	 * profile is requested again.
	 */
	public void restoreMicProfile(int index) {
		if (isValidMicProfile(index)) {
			mServices.restoreProfile((byte)0x01, index);
			loadMicProfile(index);
		}
	}

	public void restoreSpkProfile(int index) {
		if (isValidSpkProfile(index)) {
			mServices.restoreProfile((byte)0x00, index);
			loadSpkProfile(index);
		}
	}

	public void getActiveMicProfile() {
		mServices.getActiveProfile((byte)0x01);
	}

	public void getActiveSpkProfile() {
		mServices.getActiveProfile((byte)0x00);
	}

	/**
	 * While nothing is cached, sends a request and returns 0 for now. A caller therefore cannot
	 * tell "profile 0 active" from "not yet known" until handleData stores the reply.
	 */
	public byte getCachedActiveMicProfile() {
		byte result;
		if (m_actMicProfileCached == -1) {
			getActiveMicProfile();
			result = 0;
		} else {
			result = m_actMicProfileCached;
		}
		return result;
	}

	public byte getCachedActiveSpkProfile() {
		byte result;
		if (m_actSpkProfileCached == -1) {
			getActiveSpkProfile();
			result = 0;
		} else {
			result = m_actSpkProfileCached;
		}
		return result;
	}

	/**
	 * Gets a display resource for a speaker profile. SBX state picks the normal or "sbxoff" icons
	 * and the button selector. Indices not in the catalog get generic fallback resources. Item
	 * fields are returned as addSpkProfileItem stored them.
	 */
	public int getSpkProfileResource(int profileIndex, ProfileResource resource) {
		Map<ProfileIndex, Integer> itemMap = mSpkProfileMap.get(profileIndex);
		if (itemMap != null) {
			int catId = itemMap.get(ProfileIndex.CATEGORY).intValue();
			int itemId = itemMap.get(ProfileIndex.ITEM).intValue();
			if (isSBXEnable()) {
				switch (resource) {
					case NAME: return mSpkProfileCategories.get(catId).getItem(itemId).m_name;
					case ICON_TABLET: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_tablet;
					case ICON_MOBILE: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_mobile;
					case ICON_DEFAULT: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_default;
					case ICON_INFO: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_popup;
					case BUTTON : return R.drawable.selector_profile_button;
				}
			} else {
				switch (resource) {
					case NAME: return mSpkProfileCategories.get(catId).getItem(itemId).m_name;
					case ICON_TABLET: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_tablet_sbxoff;
					case ICON_MOBILE: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_mobile_sbxoff;
					case ICON_DEFAULT: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_default;
					case ICON_INFO: return mSpkProfileCategories.get(catId).getItem(itemId).m_icon_popup;
					case BUTTON : return R.drawable.selector_profile_button_off;
				}
			}
		} else {
			if (isSBXEnable()) {
				switch (resource) {
					case NAME: return R.string.profile_name;
					case ICON_TABLET: return R.drawable.bttn_features_active;
					case ICON_MOBILE: return R.drawable.bttn_features_active;
					case ICON_DEFAULT: return R.drawable.bttn_features_active;
					case ICON_INFO: return R.drawable.sbx_default;
					case BUTTON : return R.drawable.selector_profile_button;
				}
			} else {
				switch (resource) {
					case NAME: return R.string.profile_name;
					case ICON_TABLET: return R.drawable.bttn_features_disable;
					case ICON_MOBILE: return R.drawable.bttn_features_disable;
					case ICON_DEFAULT: return R.drawable.bttn_features_disable;
					case ICON_INFO: return R.drawable.sbx_default;
					case BUTTON : return R.drawable.selector_profile_button_off;
				}
			}
		}
		return -1;
	}

	/**
	 * Mic resources do not depend on SBX state. ICON_DEFAULT has no case here, so it returns -1
	 * both for catalog entries and for the fallback.
	 */
	public int getMicProfileResource(int profileIndex, ProfileResource resource) {
		Map<ProfileIndex, Integer> itemMap = mMicProfileMap.get(profileIndex);
		if (itemMap != null) {
			int catId = itemMap.get(ProfileIndex.CATEGORY).intValue();
			int itemId = itemMap.get(ProfileIndex.ITEM).intValue();
			switch (resource) {
				case NAME: return mMicProfileCategories.get(catId).getItem(itemId).m_name;
				case ICON_TABLET: return mMicProfileCategories.get(catId).getItem(itemId).m_icon_tablet;
				case ICON_MOBILE: return mMicProfileCategories.get(catId).getItem(itemId).m_icon_mobile;
				case ICON_INFO: return mMicProfileCategories.get(catId).getItem(itemId).m_icon_popup;
				case BUTTON : return R.drawable.selector_profile_button;
			}
		} else {
			switch (resource) {
				case NAME: return R.string.profile_name;
				case ICON_TABLET: return R.drawable.phone_active;
				case ICON_MOBILE: return R.drawable.phone_active;
				case ICON_INFO: return R.drawable.voice_call;
				case BUTTON : return R.drawable.selector_profile_button;
			}
		}
		return -1;
	}

	/**
	 * True only for indices that were recognised and added to the catalog when it was built.
	 */
	public boolean isValidMicProfile(int index) {
		return (mMicProfileMap.containsKey(index));
	}

	public boolean isValidSpkProfile(int index) {
		return (mSpkProfileMap.containsKey(index));
	}

	public int getNumMicProfiles() {
		return NumMicProfiles;
	}

	public int getNumSpkProfiles() {
		return NumSpkProfiles;
	}


	/**
	 * Stores the state and asks every speaker listener to redraw its images. This runs on each
	 * hardware button report, even when the state has not changed.
	 */
	private void setSBXEnableState(boolean sbxEnable) {
		CtUtilityLogger.v(TAG, "setSBXEnableState : mSBXBtnEnable=" + mSBXBtnEnable + " state=" + sbxEnable);
		mSBXBtnEnable = sbxEnable;
		final LinkedList<SpkListener> temp = new LinkedList<SpkListener>(mSpkListeners);
		Iterator<SpkListener> iTemp = temp.iterator();
		while (iTemp.hasNext()) {
			SpkListener listener = iTemp.next();
			CtUtilityLogger.v(TAG, "Update Listener : " + listener.getClass().getName());
			listener.updateSpkProfileImage();
		}
	}
	
	private static boolean isSBXEnable() {
		return mSBXBtnEnable;
	}

	private void handleHardwareBtn(GetHardwareButtonCallback data) {
		CtUtilityLogger.d(TAG, "handleHardwareBtn()");
		// Example: state 0x5 enables SBX; 0x4 disables it.
		long state = data.state();
		// Bit 0 of the hardware button state tells whether SBX is on
		setSBXEnableState(((1L & state) != 0));
	}

	/**
	 * Playback rebuilds the speaker catalog and Recording the mic catalog. Each rebuilds only if
	 * its count is zero (for example after reset); otherwise it only requests the active profile
	 * again.
	 */
	private void handleProfileReady(ProfileReadyCallback data) {
		ProfileReadyCallback.Type type = data.type();
		if (type == ProfileReadyCallback.Type.Playback) {
			initSpkProfileSettings();
		}
		else if (type == ProfileReadyCallback.Type.Recording) {
			initMicProfileSettings();
		}
	}

	/**
	 * A report for an index not in the catalog leaves the cache and listeners untouched. Valid
	 * ones are cached and passed to that kind's listeners through a copy of the set.
	 */
	private void handleData(GetProfileCallback data) {
		GetProfileCallback.Type type = data.type();
		int index = data.index();
		switch (type) {
			case Recording:
				if (isValidMicProfile(index)) {
					m_actMicProfileCached = (byte)index;
					if (mMicListeners != null) {
						final LinkedList<MicListener> temp = new LinkedList<MicListener>(mMicListeners);
						Iterator<MicListener> iTemp = temp.iterator();
						while (iTemp.hasNext()) {
							iTemp.next().updateMicProfile(index);
						}
					}
				}
				break;

			case Playback:
				if (isValidSpkProfile(index)) {
					m_actSpkProfileCached = (byte)index;
					if (mSpkListeners != null) {
						final LinkedList<SpkListener> temp = new LinkedList<SpkListener>(mSpkListeners);
						Iterator<SpkListener> iTemp = temp.iterator();
						while (iTemp.hasNext()) {
							iTemp.next().updateSpkProfile(index);
						}
					}
				}
				break;
		}
	}

	/**
	 * A device switch or disconnect empties the shared catalogs; other events are ignored.
	 * Listeners and the observer stay attached, so a later ProfileReadyCallback rebuilds the
	 * catalogs.
	 */
	private void handleDeviceEvent(DeviceEventCallback data) {
		switch (data.event()) {
			case eDeviceEvent_DeviceSwitched:
			case eDeviceEvent_Disconnected:
				reset();
				break;
		}
	}

	/**
	 * micProfileReady fires after a catalog rebuild; updateMicProfile gets the newly reported
	 * active index.
	 */
	public interface MicListener {
		void micProfileReady();
		void updateMicProfile(int index);
	}

	/**
	 * Like MicListener, plus updateSpkProfileImage, which is called whenever SBX state is set.
	 */
	public interface SpkListener {
		void spkProfileReady();
		void updateSpkProfile(int index);
		void updateSpkProfileImage();
	}

	/**
	 * Sends each payload to its handler by runtime type and ignores null or other types. It is
	 * attached only while at least one listener is registered.
	 */
	private Observer mObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if (data != null) {
				if (data instanceof GetProfileCallback) {
					handleData((GetProfileCallback)data);
				} else if (data instanceof ProfileReadyCallback) {
					handleProfileReady((ProfileReadyCallback)data);
				} else if (data instanceof GetHardwareButtonCallback) {
					handleHardwareBtn((GetHardwareButtonCallback)data);
				} else if (data instanceof DeviceEventCallback) {
					handleDeviceEvent((DeviceEventCallback)data);
				}
			}
		}
	};

	/**
	 * Keys of the inner map that place a profile index in the category list.
	 */
	private enum ProfileIndex {
		CATEGORY,
		ITEM
	}

	/**
	 * The kind of resource to request from getSpkProfileResource or getMicProfileResource.
	 */
	public enum ProfileResource {
		NAME,
		ICON_TABLET,
		ICON_MOBILE,
		ICON_DEFAULT,
		ICON_INFO,
		BUTTON
	}
}
