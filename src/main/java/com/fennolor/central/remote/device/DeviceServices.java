/*
 * Wraps one DeviceControl, built in the constructor with the central config, and shares it with a
 * HardwareControl and a ProfileSettings that it creates over that same instance. An anonymous
 * Observer registered on the DeviceControl routes each DeviceEventCallback to handleDeviceEvent.
 * That method refreshes the cached active device on disconnect, switch and ready events, sets the
 * revoked-control and RFCOMM-failure flags, and then forwards the event to every registered
 * Listener. Most instance methods delegate straight to the DeviceControl, while the static helpers
 * read the connected device from the app-wide device manager instead. After cleanup the
 * DeviceControl and both sub-objects are null, so instance methods that use them must not be
 * called again.
 */
package com.fennolor.central.remote.device;

import android.content.Context;

import com.fennolor.central.remote.AppServices;
import com.fennolor.central.remote.BluetoothDevice;
import com.fennolor.central.remote.ListenersChecker;
import com.fennolor.central.remote.SBCentralConfig;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class DeviceServices {

	// =======================================================================
	// NESTED CLASS DEFINITIONS
	// =======================================================================
	public interface Listener {
		/**
		 * Receives each DeviceEvent only after this class has updated its own state for it, so
		 * getActiveDevice and the flags already reflect the event.
		 */
		public void eventCallback(DeviceEvent data);
	}

	// =======================================================================
	// VARIABLE DECLARATIONS
	// =======================================================================
	private static final String TAG = "DeviceServices";

	// data members
	private DeviceControl mServices;
	private ProfileSettings mProfileSettings;
	private HardwareControl mHardwareControl;
	private HashSet<Listener> mListeners;

	/**
	 * Cached media device, non-null only when the last updateActiveDevice found it connected,
	 * supported by its broadcast name and the DeviceControl ready; it is refreshed only by the
	 * constructor and the three events that call updateActiveDevice.
	 */
	private BluetoothDevice mActiveDevice;

	/**
	 * The revoked and RFCOMM-failure flags are raised by device events and lowered only through
	 * their setters, or through requestControl for the revoked flag; the main-page flag changes
	 * only through its setter.
	 */
	private boolean m_IsRFcommFailFromDeviceMainPage = false;
	private boolean m_IsControlRevoked = false;
	private boolean m_HasRfcommFailed = false;

	private Observer mObserver = new Observer() {
		@Override
		public void update(Observable ob, Object data) {
			// Only DeviceEventCallback objects are handled here; other data published by the same
			// DeviceControl is left to the sub-objects.
			if (data != null && data instanceof DeviceEventCallback) {
				handleDeviceEvent((DeviceEventCallback) data);
			}
		}
	};

	// =======================================================================
	// CONSTRUCTORS
	// =======================================================================
	public DeviceServices(Context context) {
		mServices = null;
		mProfileSettings = null;
		mHardwareControl = null;
		mListeners = null;

		mActiveDevice = null;

		// create device services
		mServices = new DeviceControl(context, SBCentralConfig.instance());
		// hardware control
		mHardwareControl = new HardwareControl(mServices);
		// profile settings
		mProfileSettings = new ProfileSettings(mServices);

		// listeners
		mListeners = new HashSet<Listener>();

		// register for data callback
		mServices.addObserver(mObserver);

		// Runs last because it calls mServices.isDeviceReady(), so the DeviceControl must already
		// exist; the observer is registered first so that later events keep the cache current.
		updateActiveDevice();
	}

	// =======================================================================
	// METHODS
	// =======================================================================
	public void addListener(Listener listener) {
		// The HashSet keeps a single entry, so adding the same listener twice still notifies it
		// once per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(Listener listener) {
		// Removing a listener that was never added does nothing.
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Unlike cleanup, this keeps the DeviceControl, the observer and both sub-objects, so the
	 * instance stays usable after its listeners are dropped.
	 */
	public void cleanupListeners() {
		CtUtilityLogger.v(TAG, "cleanupListeners()");
		ListenersChecker.check(TAG, mListeners);

		// clear listeners
		mListeners.clear();

		// clean up listeners in other classes
		mHardwareControl.cleanupListeners();
		mProfileSettings.cleanupListeners();
	}

	public void cleanup() {

		CtUtilityLogger.v(TAG, "cleanup()");
		ListenersChecker.check(TAG, mListeners);
		// clear listeners
		mListeners.clear();
		mActiveDevice = null;
		// remove observer
		mServices.deleteObserver(mObserver);

		// Sub-objects are cleaned while mServices is still set; afterwards profileSettings() and
		// hardwareControl() return null and any delegating method throws NullPointerException.
		mHardwareControl.cleanup();
		mProfileSettings.cleanup();

		mHardwareControl = null;

		mProfileSettings = null;

		mServices = null;
	}

	public ProfileSettings profileSettings() {
		return mProfileSettings;
	}

	public HardwareControl hardwareControl() {
		return mHardwareControl;
	}

	public BluetoothDevice getActiveDevice() {
		return mActiveDevice;
	}

	/**
	 * Check if the active device is the media device.
	 * 
	 * @return true if the active device is the media device, false otherwise
	 */
	public boolean isActiveDeviceMediaDevice() {
		// Returns false when no active device is cached; otherwise it compares the cached device
		// with the device manager's current media device using BluetoothDevice.equals.
		boolean result = false;
		if (mActiveDevice != null) {
			BluetoothDevice mediaDevice = AppServices.instance()
					.deviceManager().getConnectedMediaDevice();
			result = mActiveDevice.equals(mediaDevice);
		}
		return result;
	}

	public void doSupportedDeviceCheck() {
		mServices.doSupportedDeviceCheck();
	}
	
    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT errorSim)
    {
        // Reaches the DeviceControl only when error simulation is enabled; otherwise the call does
        // nothing.
        if(CtUtilityErrorSim.isErrorSimulationEnabled())
        	mServices.simulateError(errorSim);
    }

	
	// =======================================================================
	// HELPER METHODS
	// =======================================================================

	private void updateActiveDevice() {
		    // Example: a connected, supported media device gives null while DeviceControl reports
		    // not ready, and the next eDeviceEvent_DeviceReady re-runs this check and caches it.
		    BluetoothDevice  recentDevice = AppServices.instance()
                    .deviceManager().getConnectedMediaDevice();
            if(recentDevice != null && SBCentralConfig.instance().isDeviceSupported(
                    recentDevice.deviceBroadcastName()) && mServices.isDeviceReady())
                mActiveDevice = recentDevice;
            else 
            	mActiveDevice = null;
	}

	// =======================================================================
	// ACCESSOR METHODS
	// =======================================================================
	public static boolean isDeviceConnected() {
		// Uses getConnectedDevice rather than getConnectedMediaDevice, unlike the other static
		// checks; being static, it touches no instance state and still works after cleanup.
		BluetoothDevice mediaDevice = AppServices.instance().deviceManager()
				.getConnectedDevice();
		return (mediaDevice != null);
	}

	public static boolean isCurrentDeviceSupported() {
		BluetoothDevice mediaDevice = AppServices.instance().deviceManager()
				.getConnectedMediaDevice();
		// Short-circuits so the config is never asked about a null device.
		return (mediaDevice != null && SBCentralConfig.instance()
				.isDeviceSupported(mediaDevice.deviceBroadcastName()));
	}

	public static boolean isCurrentDeviceSBAxxRemoteSupported() {
		BluetoothDevice mediaDevice = AppServices.instance().deviceManager()
				.getConnectedMediaDevice();

		if (mediaDevice != null) {
			SBCentralConfig scConfig = SBCentralConfig.instance();
			if (scConfig
					.isSBAxxRemoteSupported(mediaDevice.deviceBroadcastName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the connected media device's broadcast name whether or not that device is supported,
	 * or null when none is connected.
	 */
	public static String getUnsupportedDeviceName() {
		BluetoothDevice mediaDevice = AppServices.instance().deviceManager()
				.getConnectedMediaDevice();
		String name = null;
		if (mediaDevice != null) {
			name = mediaDevice.deviceBroadcastName();
		}
		return name;
	}

	/**
	 * Retry query device features to init current device
	 */
	public void retryInitCurrentDevice() {
		// The DeviceControl is reset first, and only then is the feature query retried.
		mServices.reset();
		mServices.retryQueryDeviceFeatures();
	}

	/**
	 * Returns current device ID
	 * 
	 * @return current device ID
	 */
	public int getActiveDeviceId() {
		return mServices.getDeviceId();
	}

	public boolean supportRemoteControl() {
		// Linear search of a fixed id list; for example, an id of 12487 matches the last entry and
		// returns true, and any id not listed returns false.
		int[] idSupportedDevices = {12482, 12485, 12486,// SBAxx
		12487 // SBX12
		};

		int deviceId = mServices.getDeviceId();
		for (int i = 0; i < idSupportedDevices.length; i++) {
			if (idSupportedDevices[i] == deviceId)
				return true;
		}

		return false;
	}

	public boolean supportRemoteBackPanelControl() {
		return mServices.getDeviceId() == 12486;
	}

	public boolean isSBX12Device() {
		return mServices.getDeviceId() == 12487;
	}

	public void registerClientForDeviceCallback(Object clientObj) {
		mServices.registerClientForDeviceCallback(clientObj);
	}

	public void unRegisterClientForDeviceCallback(Object clientObj) {
		mServices.unRegisterClientForDeviceCallback(clientObj);
	}

	@Deprecated
	public boolean open(Object clientObj) {
		return mServices.open(clientObj);
	}

	@Deprecated
	public void close(Object clientObj) {
		mServices.close(clientObj);
	}

	@Deprecated
	public void forceClose() {
		mServices.forceClose();
	}

	public boolean connectRFComm() {
		return mServices.connectRFComm();
	}

	public void requestControl() {
		// The request is skipped when control is already held, but the revoked flag is cleared
		// either way; a later eDeviceEvent_ControlRevoke sets it again.
		if (!mServices.isInControl())
			mServices.requestControl();
		m_IsControlRevoked = false;

	}

	public void releaseControl() {
		// Releases only when DeviceControl reports that control is held, so a second call does
		// nothing.
		if (mServices.isInControl())
			mServices.releaseControl();
	}

	public boolean isInControl() {
		return mServices.isInControl();
	}

	/**
	 * Differs from DeviceControl.isDeviceReady(): it returns the cached outcome of
	 * updateActiveDevice, which also requires a connected, supported media device.
	 */
	public boolean isDeviceReady() {
		// the device counts as ready while an active device is set
		return mActiveDevice != null;
	}

	// -----------------------------------------------------------------------
	// --------------------------- Device Callback ----------------------------
	// -----------------------------------------------------------------------

	// method to process data
	private void handleDeviceEvent(DeviceEventCallback data) {
		DeviceEvent event = data.event();
		CtUtilityLogger.v(TAG, "handleDeviceEvent - " + event);
		// process data
		switch (event) {
		// Device related event
		case eDeviceEvent_Disconnected: // No device is connected
		case eDeviceEvent_DeviceSwitched: // connected device is switched
		case eDeviceEvent_DeviceReady:
			// Re-reads the connected media device whenever the connection or readiness changes.
			updateActiveDevice();
			break;
		// These events change no local state but still reach the listeners below.
		case eDeviceEvent_Connected: // a device is connected
		case eDeviceEvent_DeviceHang:
		case eDeviceEvent_ControlStateError:
			break;
		case eDeviceEvent_ControlRevoke: // control is revoked by external
											// source
			m_IsControlRevoked = true;
			break;

		case eDeviceEvent_RFCommConnectFailure:
			m_HasRfcommFailed = true;
			break;

		// Unknown events are logged and still forwarded to the listeners.
		default:
			CtUtilityLogger.i(TAG, "handleDeviceEvent() - unhandled event: "
					+ event);
			break;
		}
		// notify listeners
		LinkedList<Listener> tempList = new LinkedList<Listener>(mListeners);
		for (Listener listener : tempList) {
			listener.eventCallback(event);
		}
	}

	// -----------------------------------------------------------------------
	// ------------------------------ User Flags -------------------------------
	// -----------------------------------------------------------------------

	public boolean isRFcommFailFromDeviceMainPage() {
		return m_IsRFcommFailFromDeviceMainPage;
	}

	public void setRFcommFailFromDeviceMainPage(boolean status) {
		m_IsRFcommFailFromDeviceMainPage = status;
	}

	public boolean isControlRevoked() {
		return m_IsControlRevoked;
	}

	public void setControlRevoked(boolean isControlRevoked) {
		this.m_IsControlRevoked = isControlRevoked;
	}

	public boolean hasRfcommFailed() {
		return m_HasRfcommFailed;
	}

	public void setRfcommFailed(boolean hasRfcommFailed) {
		this.m_HasRfcommFailed = hasRfcommFailed;
	}

}
