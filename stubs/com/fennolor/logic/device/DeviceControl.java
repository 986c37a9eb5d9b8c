package com.fennolor.logic.device;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fennolor.central.remote.SBCentralConfig;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.utility.CtUtilityErrorSim;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;

/**
 * Stand-in for the maker's device-control library (not served by any registry) together with the
 * speaker that it talks to over RFComm. The speaker is a plain stand-in: the device that Android's
 * Bluetooth reports connected over A2DP, when the config supports its broadcast name, is described
 * by speakers.json beside this file (device id, buttons, audio controls, profiles). As the library
 * does, it answers every request by notifying its observers.
 */
public class DeviceControl extends Observable {
    private static final String SPEAKERS = "speakers.json";
    private static final byte PLAYBACK = 0x00;

    private static JSONObject sSpeakers;

    private final SBCentralConfig mConfig;
    private BluetoothA2dp mA2dp;

    // the connected speaker: its address is null while there is none
    private String mAddress;
    private int mDeviceId;
    private final ArrayList<Integer> mButtons = new ArrayList<Integer>();
    private long mButtonMask;
    private final ArrayList<stAudioControl> mAudioControls = new ArrayList<stAudioControl>();
    private final ArrayList<Short> mLevels = new ArrayList<Short>();
    // playback (0x00) and recording (0x01) profiles
    private final List<ArrayList<stProfileInfo>> mProfiles = Arrays.asList(
            new ArrayList<stProfileInfo>(), new ArrayList<stProfileInfo>());
    private final int[] mActiveProfile = new int[2];

    private boolean mRFCommOpen;
    private boolean mInControl;
    private final HashSet<Object> mOpenClients = new HashSet<Object>();
    private final HashSet<Object> mCallbackClients = new HashSet<Object>();

    public DeviceControl(Context context, SBCentralConfig config) {
        mConfig = config;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    mA2dp = (BluetoothA2dp) proxy;
                    doSupportedDeviceCheck();
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    mA2dp = null;
                }
            }, BluetoothProfile.A2DP);
        }
    }

    // -----------------------------------------------------------------------
    // the speaker
    // -----------------------------------------------------------------------

    /**
     * Looks at the device connected over A2DP. A speaker that has gone is reported disconnected;
     * a supported speaker that has newly come is connected, ready, and its profile lists too.
     */
    public void doSupportedDeviceCheck() {
        List<BluetoothDevice> connected = mA2dp == null
                ? new ArrayList<BluetoothDevice>() : mA2dp.getConnectedDevices();
        BluetoothDevice device = connected.isEmpty() ? null : connected.get(0);
        if (device != null && device.getAddress().equals(mAddress)) {
            return;
        }
        if (mAddress != null) {
            reset();
            send(new DeviceEventCallback(DeviceEvent.eDeviceEvent_Disconnected));
        }
        String name = device == null ? null : device.getName();
        if (name != null && mConfig.isDeviceSupported(name) && speakers().has(name)) {
            take(device.getAddress(), speakers().optJSONObject(name));
            send(new DeviceEventCallback(DeviceEvent.eDeviceEvent_Connected));
            send(new DeviceEventCallback(DeviceEvent.eDeviceEvent_DeviceReady));
            send(new ProfileReadyCallback(ProfileReadyCallback.Type.Playback));
            send(new ProfileReadyCallback(ProfileReadyCallback.Type.Recording));
        }
    }

    public void retryQueryDeviceFeatures() {
        doSupportedDeviceCheck();
    }

    /** Forgets the speaker and the connection to it. */
    public void reset() {
        mAddress = null;
        mDeviceId = 0;
        mButtons.clear();
        mButtonMask = 0;
        mAudioControls.clear();
        mLevels.clear();
        mProfiles.get(0).clear();
        mProfiles.get(1).clear();
        mRFCommOpen = false;
        mInControl = false;
    }

    public boolean isDeviceReady() {
        return mAddress != null;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT error) {
        DeviceEvent event = DeviceEvent.eDeviceEvent_DeviceHang;
        switch (error) {
        case CONTROL_REVOKE:
            mInControl = false;
            event = DeviceEvent.eDeviceEvent_ControlRevoke;
            break;
        case RFCOMM_CONNECT_FAILURE:
            mRFCommOpen = false;
            mInControl = false;
            event = DeviceEvent.eDeviceEvent_RFCommConnectFailure;
            break;
        case CONTROL_STATE_ERROR:
            mInControl = false;
            event = DeviceEvent.eDeviceEvent_ControlStateError;
            break;
        case DEVICE_DISCONNECTED:
            reset();
            event = DeviceEvent.eDeviceEvent_Disconnected;
            break;
        default:
            break;
        }
        send(new DeviceEventCallback(event));
    }

    // -----------------------------------------------------------------------
    // connection, control and clients
    // -----------------------------------------------------------------------

    public boolean connectRFComm() {
        mRFCommOpen = isDeviceReady();
        return mRFCommOpen;
    }

    public void requestControl() {
        mInControl = mRFCommOpen;
    }

    public void releaseControl() {
        mInControl = false;
    }

    public boolean isInControl() {
        return mInControl;
    }

    public boolean open(Object clientObj) {
        if (!isDeviceReady()) {
            return false;
        }
        mOpenClients.add(clientObj);
        return true;
    }

    public void close(Object clientObj) {
        mOpenClients.remove(clientObj);
    }

    public void forceClose() {
        mOpenClients.clear();
    }

    public void registerClientForDeviceCallback(Object clientObj) {
        mCallbackClients.add(clientObj);
    }

    public void unRegisterClientForDeviceCallback(Object clientObj) {
        mCallbackClients.remove(clientObj);
    }

    // -----------------------------------------------------------------------
    // hardware buttons and audio levels
    // -----------------------------------------------------------------------

    public boolean supportHardwareButtons() {
        return !mButtons.isEmpty();
    }

    public boolean isButtonSupported(int whichButton) {
        return mButtons.contains(whichButton);
    }

    public void getButtonStates() {
        if (isDeviceReady()) {
            send(new GetHardwareButtonCallback(mButtonMask));
        }
    }

    /** Button n is bit n-1 of the mask. */
    public void setButton(int whichButton, boolean enableButton) {
        if (isButtonSupported(whichButton)) {
            long bit = 1L << (whichButton - 1);
            mButtonMask = enableButton ? mButtonMask | bit : mButtonMask & ~bit;
            getButtonStates();
        }
    }

    public boolean isAudioControlReady() {
        return isDeviceReady();
    }

    public ArrayList<stAudioControl> getAudioControl() {
        return new ArrayList<stAudioControl>(mAudioControls);
    }

    public void getAudioLevel(byte controlIndex) {
        if (controlIndex >= 0 && controlIndex < mLevels.size()) {
            send(new GetAudioLevelCallback(controlIndex, mLevels.get(controlIndex)));
        }
    }

    /** A level outside the control's range is not taken; the level in force is reported. */
    public void setAudioLevel(byte controlIndex, short level) {
        if (controlIndex >= 0 && controlIndex < mLevels.size()) {
            stAudioControl control = mAudioControls.get(controlIndex);
            if (level >= control.getMinLevel() && level <= control.getMaxLevel()) {
                mLevels.set(controlIndex, level);
            }
            getAudioLevel(controlIndex);
        }
    }

    // -----------------------------------------------------------------------
    // profiles
    // -----------------------------------------------------------------------

    public int getNumProfile(byte type) {
        return mProfiles.get(type).size();
    }

    public stProfileInfo getProfileInfo(byte type, int index) {
        ArrayList<stProfileInfo> profiles = mProfiles.get(type);
        return (index >= 0 && index < profiles.size()) ? profiles.get(index) : null;
    }

    public void getActiveProfile(byte type) {
        if (getNumProfile(type) > 0) {
            send(new GetProfileCallback(type == PLAYBACK ? GetProfileCallback.Type.Playback
                    : GetProfileCallback.Type.Recording, mActiveProfile[type]));
        }
    }

    public void loadProfile(byte type, int index) {
        if (getProfileInfo(type, index) != null) {
            mActiveProfile[type] = index;
        }
        getActiveProfile(type);
    }

    /** Saving the current sound into a profile makes that profile the active one. */
    public void saveProfile(byte type, int index) {
        loadProfile(type, index);
    }

    /** Restoring a profile's own settings leaves the active profile as it is. */
    public void restoreProfile(byte type, int index) {
        getActiveProfile(type);
    }

    // -----------------------------------------------------------------------
    // helpers
    // -----------------------------------------------------------------------

    private void send(Object data) {
        setChanged();
        notifyObservers(data);
    }

    private void take(String address, JSONObject speaker) {
        try {
            mDeviceId = speaker.getInt("id");
            JSONArray buttons = speaker.getJSONArray("buttons");
            for (int i = 0; i < buttons.length(); i++) {
                mButtons.add(buttons.getInt(i));
            }
            JSONArray buttonsOn = speaker.getJSONArray("buttonsOn");
            for (int i = 0; i < buttonsOn.length(); i++) {
                mButtonMask |= 1L << (buttonsOn.getInt(i) - 1);
            }
            JSONArray audio = speaker.getJSONArray("audio");
            for (int i = 0; i < audio.length(); i++) {
                JSONObject control = audio.getJSONObject(i);
                mAudioControls.add(new stAudioControl(control.getInt("type"), control.getInt("min"),
                        control.getInt("max"), control.getInt("step")));
                mLevels.add((short) control.getInt("level"));
            }
            readProfiles(speaker.getJSONArray("playback"), mProfiles.get(0));
            readProfiles(speaker.getJSONArray("recording"), mProfiles.get(1));
        } catch (JSONException e) {
            throw new IllegalStateException("bad speaker in " + SPEAKERS, e);
        }
        mActiveProfile[0] = 0;
        mActiveProfile[1] = 0;
        mAddress = address;
    }

    private static void readProfiles(JSONArray list, ArrayList<stProfileInfo> profiles) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject profile = list.getJSONObject(i);
            List<String> flags = Arrays.asList(profile.getString("flags").split(" "));
            profiles.add(new stProfileInfo((byte) profile.getInt("type"), (byte) profile.getInt("subType"),
                    flags.contains("updatable"), flags.contains("customizable"), flags.contains("autoSave")));
        }
    }

    private static synchronized JSONObject speakers() {
        if (sSpeakers == null) {
            try (InputStream in = DeviceControl.class.getResourceAsStream(SPEAKERS)) {
                sSpeakers = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read " + SPEAKERS, e);
            }
        }
        return sSpeakers;
    }
}
