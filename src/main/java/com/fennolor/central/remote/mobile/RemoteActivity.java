/*
 * Drives a mobile remote-control screen for a Bluetooth audio device. It starts on a progress
 * layout, and onResume then decides between restarting from StartupActivity, showing a
 * disconnected layout with a status message and buttons, or opening RFComm, requesting control and
 * showing the remote layout with mic and speaker profile selectors. Device events from
 * DeviceServices reach a listener that posts numbered messages to StaticDeviceEventHandler, which
 * calls the matching handle method on the main thread; profile category changes go through
 * StaticInitHandler and the delayed no-device check through StaticUIHandler. onResume is
 * re-entered from restartActivity, the retry thread and window focus changes, so the flags
 * mRestartActivity, mInsideRemoteView, mRFCommOpen and mContinue carry state between those
 * entries, and onPause undoes the control request and listener that onResume set up.
 */
package com.fennolor.central.remote.mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.central.remote.AppServices;
import com.fennolor.central.remote.BluetoothDevice;
import com.fennolor.central.remote.BluetoothDeviceManager;
import com.fennolor.central.remote.R;
import com.fennolor.central.remote.RemoteFrontPanelController;
import com.fennolor.central.remote.StartupActivity;
import com.fennolor.central.remote.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityBuildConstants;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;
import com.fennolor.logic.device.DeviceEvent;

import java.lang.ref.WeakReference;

/**
 * Activity hosting the remote screen; the latest created instance is also kept in the static
 * theInstance, which the UI handler and click listeners use to read string resources.
 */
public class RemoteActivity extends Activity {
    private static final String TAG = "RemoteActivity";

    /**
     * Last mic profile category reported by MicProfileSelectionController, kept static so a new
     * instance started by a restart in the same process still sees it; -1 until a category is
     * chosen, and it is passed to each new MicProfileSelectionFragmentController.
     */
    private static int mCurrentMicProfileCategory = -1;
    /**
     * Speaker counterpart of mCurrentMicProfileCategory, passed to each new
     * SpkProfileSelectionFragmentController.
     */
    private static int mCurrentSpkProfileCategory = -1;
    /**
     * Set in onCreate; StaticUIHandler and the button listener read strings through it rather than
     * through their own reference.
     */
    private static RemoteActivity theInstance = null;

    private DeviceServices mDeviceServices;
    private DeviceServices.Listener mDeviceServicesListener = null;
    private BluetoothDeviceManager mBTDeviceManager = null;
    private BluetoothDeviceManager.Listener mBTDeviceManagerListener = null;
    /**
     * True after connectRFComm succeeds in onResume; onPause only releases control and unregisters
     * the device callback when this is set, then clears it.
     */
    private boolean mRFCommOpen = false;
    /**
     * When it differs from the active device's address, onResume clears it and sets
     * mRestartActivity, so the flow starts again from StartupActivity.
     */
    private String mLastUsedDeviceAddress = null; //store this for backup, when the user select another device in the bluetooth setting

    private Button mBluetoothButton = null;
    private ImageButton mSBCentralButton = null;
    private Button mRFCommButton = null;

    /**
     * Package of the companion app; initCommonBtns checks whether it is installed and recent
     * enough, then either launches it or opens its store page.
     */
    private final String mSBCntrlPackageName = "com.fennolor.central";

    private MicProfileSelectionController mMicProfilesController = null;
    private MicProfileSelectionFragmentController mMicProfileSelectionFragmentController = null;
    private SpkProfileSelectionController mSpkProfilesController = null;
    private SpkProfileSelectionFragmentController mSpkProfileSelectionFragmentController = null;

    /**
     * Cleared by every device event so PauseAndShowNoDevice, after its wait, posts no no-device
     * message; set to true again in onCreate and in handleRFCommConnectFailure when the connected
     * device is unsupported.
     */
    private Boolean mContinue = true;
    /**
     * Set at the end of setRemoteView; while true onResume only re-shows the existing controllers
     * instead of rebuilding the layout, and StaticInitHandler only rebuilds profile controllers in
     * this state.
     */
    private boolean mInsideRemoteView = false;
    /**
     * True once a RemoteFrontPanelController exists; guards the onResume and onPause calls on it,
     * which would otherwise hit a null field on the disconnected path.
     */
    private boolean mLayoutCreated = false;

    RemoteFrontPanelController mRemoteFrontPanelController = null;
    /**
     * When true, onResume finishes this activity and starts StartupActivity, and onDestroy skips
     * the process exit and listener cleanup. Set by restartActivity, every link-button click, a
     * changed device address in onResume, and saved state.
     */
    boolean mRestartActivity = false;
    /**
     * Number of automatic RFComm retries already made by handleRFCommConnectFailure; once it
     * reaches 2 the user must press the retry button. It is carried across recreation through the
     * saved state bundle.
     */
    private int mAutoHandleRfCommFailureCount = 0;
    /**
     * The three handlers are created in onCreate on the main thread, so their messages are handled
     * there; each holds the activity only through a weak reference.
     */
    private StaticDeviceEventHandler mDeviceEventHandler;
    private StaticUIHandler mUIHandler;
    private StaticInitHandler mInitHandler;

    /**
     * Shows the progress layout, initializes the shared app logic, then creates the handlers
     * before the listeners that post to them. The DeviceServices listener is only built here; it
     * is attached in onResume and detached in onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout stays until onResume or a handler picks the remote or disconnected layout.
        setContentView(R.layout.progress);

        // Init App logic
        AppServices.instance().init(getApplicationContext());

        CtBluetoothControlAppLogic btAppLogic = CtBluetoothControlAppLogic.instance();
        btAppLogic.init(getApplicationContext());

        this.mUIHandler = new StaticUIHandler(this);
        this.mDeviceEventHandler = new StaticDeviceEventHandler(this);
        this.mInitHandler = new StaticInitHandler(this);

        // A fresh instance starts with the no-device check allowed to fire.
        mContinue = true;

        mDeviceServices = AppServices.instance().deviceServices();
        mBTDeviceManager = AppServices.instance().deviceManager();

        // Maps each DeviceEvent to a what code from 1 to 6 for StaticDeviceEventHandler, so both
        // switches must change together; ControlStateError gets code 4, which the handler sends to
        // the same RFComm failure handling as code 3. Other events are ignored but still clear
        // mContinue.
        mDeviceServicesListener = new DeviceServices.Listener()
        {
            @Override
            public void eventCallback(final DeviceEvent event) {
                //forward the event to the thread that created the handler
                CtUtilityLogger.i(TAG, "eventCallback - " + event);
                //stop the pending no-device check
                mContinue = false;
                switch (event)
                {
                case eDeviceEvent_Connected:
                    mDeviceEventHandler.sendEmptyMessage(1);
                    break;
                case eDeviceEvent_DeviceReady:
                    mDeviceEventHandler.sendEmptyMessage(2);
                    break;
                case eDeviceEvent_RFCommConnectFailure:
                    mDeviceEventHandler.sendEmptyMessage(3);
                    break;
                case eDeviceEvent_ControlStateError:
                    mDeviceEventHandler.sendEmptyMessage(4);
                    break;
                case eDeviceEvent_ControlRevoke:
                    mDeviceEventHandler.sendEmptyMessage(5);
                    break;
                case eDeviceEvent_Disconnected:
                    mDeviceEventHandler.sendEmptyMessage(6);
                    break;
                default:
                    break;
                }
            }
        };

        mMicProfilesController = new MicProfileSelectionController(this);
        // showCategory stores the category in the static field and posts what 1, which rebuilds
        // the mic fragment controller only while the remote view is shown; editProfile only logs.
        mMicProfilesController.setListener(new MicProfileSelectionController.Listener() {
            @Override
            public void showCategory(int category) {
                CtUtilityLogger.i(TAG, "showCategory() " + category);
                mCurrentMicProfileCategory = category;

                /* show mic profiles list */

                mInitHandler.sendEmptyMessage(1);
            }

            @Override
            public void editProfile(int category) {
                CtUtilityLogger.i(TAG, "editProfile()" + category);
            }
        });

        mSpkProfilesController = new SpkProfileSelectionController(this);
        // Same pattern as the mic listener, posting what 2 so StaticInitHandler rebuilds the
        // speaker fragment controller.
        mSpkProfilesController.setListener(new SpkProfileSelectionController.Listener() {

            @Override
            public void showCategory(int category) {
                CtUtilityLogger.i(TAG, "showCategory() " + category);
                mCurrentSpkProfileCategory = category;

                /* show speaker profiles list */

                mInitHandler.sendEmptyMessage(2);
            }

            @Override
            public void editProfile(int category) {
                CtUtilityLogger.i(TAG, "editProfile()" + category);
            }
        });

        theInstance = this;
        // Only onDeviceFound does work: a newly scanned device triggers a fresh supported-device
        // check and clears the stored RFComm failure flag; the other callbacks are empty.
        mBTDeviceManagerListener = new BluetoothDeviceManager.Listener() {
            @Override
            public void onDeviceListChanged() {
            }

            @Override
            public void onDeviceFound(BluetoothDevice btDevice, boolean alreadyPaired) {
                CtUtilityLogger.i(TAG, "handleEvent(): New Device Found");
                //Re-init device service when we have new device scanned
                mDeviceServices.doSupportedDeviceCheck();
                mDeviceServices.setRfcommFailed(false);
            }

            @Override
            public void onDeviceNameChanged(BluetoothDevice deviceChanged) {
            }

            @Override
            public void onSelectionChanged() {
            }

            @Override
            public void onScanningStatusChanged(boolean isStarted) {
            }

            @Override
            public void onEnableChanged() {
            }
        };
        // Registered for the activity's whole life and removed in onDestroy, unlike the
        // DeviceServices listener, which follows onResume and onPause.
        mBTDeviceManager.addListener(mBTDeviceManagerListener);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so reaching
     * the next line means it is present.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Compares the installed versionCode with the minimum; for example 80010417 gives false and
     * 80010418 gives true. A missing package also gives false, so callers test installed first to
     * tell the two apart.
     */
    private boolean appVersionCompatible(String packageName) {
        boolean appCompatible = false;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            int centralVersionCode = pi.versionCode;
            CtUtilityLogger.i(TAG, "Central version code:" + centralVersionCode + ", Compatible version code:80010418");
            // minimum compatible Central version code
            if (centralVersionCode >= 80010418) {
                appCompatible = true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            appCompatible = false;
        }
        return appCompatible;
    }

    /**
     * Checks in order: a changed device forces a restart, an unsupported device or firmware
     * without remote support shows the disconnected view, and otherwise the RFComm link and
     * control are set up. It is also called directly by restartActivity, the retry thread and
     * onWindowFocusChanged, so it may run several times while the activity is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Skipped once a restart is already pending; the address comparison ignores letter case,
        // so only a different device triggers the restart.
        if (mLastUsedDeviceAddress != null && mDeviceServices.getActiveDevice() != null && !mRestartActivity) {
            String currentAddress = mDeviceServices.getActiveDevice().getCtBluetoothDevice().getAddress();
            CtUtilityLogger.i(TAG, "Current address:" + currentAddress);
            if (!currentAddress.equalsIgnoreCase(mLastUsedDeviceAddress)) {
                mLastUsedDeviceAddress = null;
                mRestartActivity = true;
            }
        }

        //If restartActivity flag is true, we finish this activity and restart the flow from StartupActivity.
        if (mRestartActivity) {
            //restart the app if the device has been reconnected, or changed
            try {
                // One-second pause before finishing; an interrupt just ends the pause early.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            CtUtilityLogger.i(TAG, "restart the app if the device has been reconnected, or changed");
            // finish comes first and FLAG_ACTIVITY_NO_HISTORY keeps StartupActivity off the back
            // stack once the user leaves it.
            finish();
            Intent intent = new Intent(this, StartupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);

        } else if (mDeviceServices.getActiveDevice() != null
                && !DeviceServices.isCurrentDeviceSupported()) {
            // If there is an active device, but it is not supported, we show
            // no device page
            setDisconnectedView(theInstance.getString(R.string.no_sbx_connected));

        } else if (mDeviceServices.getActiveDevice() != null
                && !DeviceServices
                .isCurrentDeviceSBAxxRemoteSupported()) {
            // The fw don't support for the remote
            String displayMsg = getResources().getString(
                    R.string.remote_not_supported);
            setDisconnectedView(displayMsg);
        } else {
            if (mDeviceServices.getActiveDevice() != null) {
                CtUtilityLogger.i(TAG, "Active Device is not null");

                //We got a supported device, so we can continue to connect the device
                mDeviceServices.registerClientForDeviceCallback(this);
                // If connectRFComm returns false this pass changes no view, and the screen stays
                // as it was until a device event or a later onResume.
                mRFCommOpen = mDeviceServices.connectRFComm();

                if (mRFCommOpen) {
                    mDeviceServices.requestControl();
                    if (mDeviceServices
                            .supportRemoteControl()) {
                        // On the first pass the remote layout is built and both failure flags
                        // cleared; on later passes the controllers hidden by onPause are only
                        // shown again and the front panel resumed.
                        if (!mInsideRemoteView) {
                            setRemoteView();
                            mDeviceServices.setRfcommFailed(false);
                            mDeviceServices
                                    .setRFcommFailFromDeviceMainPage(false);
                        } else {
                            mMicProfileSelectionFragmentController.show();
                            mSpkProfileSelectionFragmentController.show();
                            mRemoteFrontPanelController.onResume();
                        }
                    } else {
                        String errorMsg = getResources().getString(
                                R.string.remote_not_supported);
                        String deviceName = getResources().getString(
                                R.string.device_name_generic);
                        // If the name lookup throws, for example with no connected media device,
                        // the generic device name from resources is kept.
                        try {
                            deviceName = mBTDeviceManager
                                    .getConnectedMediaDevice().displayName();
                        } catch (Exception e) {
                        }
                        // Swaps the fixed device phrase in the resource message for the device
                        // name found above.
                        String displayMsg = errorMsg.replace("SBX device",
                                deviceName);
                        setDisconnectedView(displayMsg);
                    }
                }
            } else {
                CtUtilityLogger.i(TAG, "Active Device is null");
                // With no active device: re-run the supported-device check, clear the failure
                // flag, and start a background task that shows the no-device view after a wait
                // unless a device event clears mContinue first.
                mDeviceServices.doSupportedDeviceCheck();
                mDeviceServices.setRfcommFailed(false);
                new PauseAndShowNoDevice(this.mUIHandler).execute();
            }
            // Reached only on this last branch, so the restart and unsupported branches get no
            // device events; onPause removes the listener again.
            mDeviceServices.addListener(mDeviceServicesListener);
        }
    }

    /**
     * Used by PauseAndShowNoDevice to decide whether waiting for a device is worthwhile.
     */
    boolean isA2DPConnected() {
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        return am.isBluetoothA2dpOn();
    }

    /**
     * Switches to the nodevice layout and re-binds the buttons, since setContentView replaced the
     * views. Status and button text are scaled by the screen's width relative to a two-inch phone
     * and clamped to resource limits: for example 30 px times 1.5 gives 45 px, which a 40 px
     * maximum cuts to 40 px.
     */
    private void setDisconnectedView(String text) {
        setContentView(R.layout.nodevice);
        setTitles();
        initCommonBtns();

        //set status text size
        TextView deviceStatus = (TextView) findViewById(R.id.devicestatus);
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        float textSize = deviceStatus.getTextSize() * CtUtilitySystemCheck.getScaleComparedto2InchWidthPhone(dMetrics);
        CtUtilityLogger.d(TAG, "textSize is " + textSize);
        float textSizeMax = getResources().getDimension(R.dimen.msg_size_max);
        float textSizeMin = getResources().getDimension(R.dimen.msg_size_min);
        CtUtilityLogger.d(TAG, "max msg textSize is " + textSizeMax);
        CtUtilityLogger.d(TAG, "min msg textSize is " + textSizeMin);
        if (textSize > textSizeMax) {
            textSize = textSizeMax;
        } else if (textSize < textSizeMin) {
            textSize = textSizeMin;
        }
        CtUtilityLogger.d(TAG, "status textSize is " + textSize);
        // COMPLEX_UNIT_PX because the clamped value is already in pixels; setTextSize(float) alone
        // would treat it as sp and scale it again.
        deviceStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        deviceStatus.setText(text);

        //set button label size
        textSize = mBluetoothButton.getTextSize() * CtUtilitySystemCheck.getScaleComparedto2InchWidthPhone(dMetrics);
        textSizeMax = getResources().getDimension(R.dimen.red_btn_label_size_max);
        textSizeMin = getResources().getDimension(R.dimen.red_btn_label_size_min);
        CtUtilityLogger.d(TAG, "max label textSize is " + textSizeMax);
        CtUtilityLogger.d(TAG, "min label textSize is " + textSizeMin);
        if (textSize > textSizeMax) {
            textSize = textSizeMax;
        } else if (textSize < textSizeMin) {
            textSize = textSizeMin;
        }
        CtUtilityLogger.d(TAG, "label textSize is " + textSize);

        if (mBluetoothButton != null) {
            mBluetoothButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            TextPaint textPaint = mBluetoothButton.getPaint();
            // Measured at a width of 1000 px, so the label normally fits on one line. Height is
            // text height + top and bottom padding, all in pixels. For example, 40 + 2*8 = 56 px.
            StaticLayout sl = new StaticLayout(getResources().getString(R.string.connect),textPaint,1000,
                    Layout.Alignment.ALIGN_NORMAL,1.0f,0,false);
            float pixelHeight = sl.getHeight() + 2 * getResources().getDimension(R.dimen.red_btn_top_bottom_padding);
            mBluetoothButton.setHeight((int) pixelHeight);
        }

        if (mRFCommButton != null) {
            mRFCommButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            TextPaint textPaint = mRFCommButton.getPaint();
            // The retry button gets the same height rule as the connect button, measured with its
            // own label.
            StaticLayout sl = new StaticLayout(getResources().getString(R.string.retry_rfcomm_connect),textPaint, 1000,
                    Layout.Alignment.ALIGN_NORMAL,1.0f,0,false);
            float pixelHeight = sl.getHeight() + 2 * getResources().getDimension(R.dimen.red_btn_top_bottom_padding);
            mRFCommButton.setHeight((int) pixelHeight);
        }

    }

    /**
     * Builds the remote layout; the front panel controller is created only while mInsideRemoteView
     * is false, so later calls reuse it. Titles and buttons are re-bound because the layout is
     * new, then profile selectors and fragment controllers are shown.
     */
    private void setRemoteView() {
        CtUtilityLogger.i(TAG, "Set remote view...");

        setContentView(R.layout.fragment_remote_mobile);

        //check to see if the remote front panel is opened or not
        if (!mInsideRemoteView) {
            mRemoteFrontPanelController = new RemoteFrontPanelController(this);
            mLayoutCreated = true;
        }
        if (mLayoutCreated) {
            mRemoteFrontPanelController.onResume();
        }

        // Megaphone remote warning, shown only for device id 12486
        TextView megaphone_warning = (TextView) findViewById(R.id.tv_megaphone_remote);
        if (mDeviceServices.getActiveDeviceId() == 12486) {
            megaphone_warning.setVisibility(View.VISIBLE);
        } else {
            megaphone_warning.setVisibility(View.GONE);
        }

        setTitles();
        initCommonBtns();

        //show profiles
        mMicProfilesController.show();
        mSpkProfilesController.show();

        //Init profile UI by default

        initMicProfile();
        initSpkProfile();

        // Set last, so the layout and every controller that onResume and onPause touch exist
        // before the flag says so.
        mInsideRemoteView = true;
    }

    /**
     * Sizes the version text from a shadow bitmap decoded at the screen's density, then fills it
     * with the version name, adding the formatted build time for unofficial builds.
     */
    private void setTitles() {
        //size the version text from the shadow bitmap
        BitmapFactory.Options o = new BitmapFactory.Options();
        DisplayMetrics dMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        o.inTargetDensity = dMetrics.densityDpi;

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.mid_shadow, o);
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int n = (int) ((w*1.5) / h);
        if (CtUtilitySystemCheck.isTabletDimension(dMetrics)) {
            n = (int)(n * 1.5);
        }
        // This is the size applied: width times 0.7 over height, truncated, so a 700 by 100 pixel
        // bitmap gives 4.
        n = (int) ((w*0.7) / h);

        TextView versionText = (TextView) findViewById(R.id.version_txt);
        versionText.setTextSize(n);

        try {
            // Formats the app's build time as yyMMdd-HHmmss; unofficial builds show it after a "
            // b" suffix.
            String buildNumStr = CtUtilityTime.getDateTimeString(CtUtilitySystemCheck.getAppBuildTime(RemoteActivity.this), "yyMMdd-HHmmss");
            String buildStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String versionStr = getString(R.string.version_v);
            if (CtUtilityBuildConstants.IS_OFFICIAL_BUILD) {
                versionText.setText(versionStr + " " + buildStr);
            } else {
                versionText.setText(versionStr + " " + buildStr + " b" + buildNumStr);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionText.setTypeface(null, Typeface.ITALIC);
    }

    /**
     * Creates a new controller on each call with the latest category and the shared
     * profileButtonLayout view; called from setRemoteView and from StaticInitHandler when a
     * category changes.
     */
    private void initMicProfile() {
        View profileButtonView = findViewById(R.id.profileButtonLayout);
        mMicProfileSelectionFragmentController = new MicProfileSelectionFragmentController(mCurrentMicProfileCategory, profileButtonView, this);
        mMicProfileSelectionFragmentController.show();
    }

    /**
     * Speaker counterpart of initMicProfile, using the same profileButtonLayout view.
     */
    private void initSpkProfile() {
        View profileButtonView = findViewById(R.id.profileButtonLayout);
        mSpkProfileSelectionFragmentController = new SpkProfileSelectionFragmentController(mCurrentSpkProfileCategory, profileButtonView, this);
        mSpkProfileSelectionFragmentController.show();
    }

    /**
     * Looks up the buttons in whatever layout is current; a button missing from it comes back
     * null, hence the null checks. The installed and version results are computed once per call
     * and captured by the listener, so they reflect the state when the layout was built.
     */
    private void initCommonBtns() {
        mBluetoothButton = (Button) findViewById(R.id.btn_bt_onoff);
        mSBCentralButton = (ImageButton) findViewById(R.id.btn_sbcentral);
        mRFCommButton = (Button) findViewById(R.id.btn_rfcomm);

        final boolean installed = appInstalledOrNot(mSBCntrlPackageName);
        final boolean versionCompatible = appVersionCompatible(mSBCntrlPackageName);

        View.OnClickListener linkButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any button press marks a restart, so coming back here begins again from
                // StartupActivity and onDestroy does not kill the process.
                mRestartActivity = true;
                switch (v.getId()) {
                case R.id.btn_sbcentral:
                    //check the min central version, if satisfy launch, otherwise launch market for central
                    if (installed && versionCompatible) {
                        AppServices.instance().cleanupListeners();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent sbCentralIntent = getPackageManager().getLaunchIntentForPackage(mSBCntrlPackageName);
                        startActivity(sbCentralIntent);
                    }
                    else {
                        // Otherwise the store page is opened and the toast says whether the app is
                        // missing or too old; if starting that intent throws, a support web page
                        // and a no-store toast are shown instead.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.fennolor.central"));
                            startActivity(i);
                            if (installed) {
                                Toast.makeText(getBaseContext(), theInstance.getString(R.string.central_incompatible), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getBaseContext(), theInstance.getString(R.string.central_not_installed), Toast.LENGTH_LONG).show();
                            }
                        } catch(Exception e) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://support.vendor.example/Products/Products.aspx?catid=1"));
                            startActivity(i);
                            Toast.makeText(getBaseContext(), theInstance.getString(R.string.no_market), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.btn_bt_onoff:
                    // Shared listeners are released before leaving; the companion's Bluetooth
                    // screen is opened by explicit component when usable, otherwise the system
                    // Bluetooth settings.
                    AppServices.instance().cleanupListeners();
                    if (installed && versionCompatible) {
                        Intent intent = new Intent("android.intent.action.CENTRAL_BLUETOOTH");
                        intent.setComponent(new ComponentName(mSBCntrlPackageName, "com.fennolor.central.mobile.BluetoothActivity"));
                        startActivity(intent);
                    } else {
                        Intent intentBluetooth = new Intent();
                        intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intentBluetooth);
                    }
                    break;
                case R.id.btn_rfcomm:
                    retryRFCommConnection();
                    break;
                }
            }
        };

        if (mBluetoothButton != null) {
            mBluetoothButton.setOnClickListener(linkButtonListener);
        }
        if (mSBCentralButton != null) {
            mSBCentralButton.setOnClickListener(linkButtonListener);
        }
        if (mRFCommButton != null) {
            mRFCommButton.setOnClickListener(linkButtonListener);
        }
    }

    /**
     * The device manager listener is always removed; process exit and shared cleanup run only when
     * no restart is pending, so StartupActivity keeps the process and its state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This activity's own device manager listener goes with it in every case.
        mBTDeviceManager.removeListener(mBTDeviceManagerListener);

        if (!mRestartActivity) {
            exitProcessIfNotRequired();

            // If activity is finished, unbind all drawables.
            if (isFinishing()) {
                AppServices.instance().cleanupListeners();
                CtUtilityView.unbindReferences(findViewById(R.id.root));
            }
        }
    }

    /**
     * Kills the whole process when no device is active, which also resets the static profile
     * categories and theInstance; with an active device the process stays.
     */
    void exitProcessIfNotRequired() {
        //Check if exit process is required
        if (mDeviceServices.getActiveDevice() != null) {
            // Dont kill the process while there is an active device
            CtUtilityLogger.v(TAG, "Kill Switch - Not killing process - has active device");
        } else {
            CtUtilityLogger.v(TAG, "Kill Switch - Killing process - rfcomm not connected");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Undoes what onResume set up: pauses the front panel, hides profile views, releases control
     * and callbacks if RFComm was opened, and detaches the device listener.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mLayoutCreated) {
            mRemoteFrontPanelController.onPause();
        }

        mMicProfilesController.hide();
        mSpkProfilesController.hide();

        // The fragment controllers exist only after setRemoteView, so on the disconnected path
        // these calls meet null fields and the exception is ignored.
        try {
            mMicProfileSelectionFragmentController.hide();
            mSpkProfileSelectionFragmentController.hide();
        } catch (NullPointerException e) {}

        // Control is released only when this activity opened RFComm and a device is still active.
        if (mRFCommOpen && mDeviceServices.getActiveDevice() != null) {

            mDeviceServices.releaseControl();

            mDeviceServices.unRegisterClientForDeviceCallback(this);

            mRFCommOpen = false;
        }
        mDeviceServices.removeListener(mDeviceServicesListener);
    }

    /**
     * Fills the device name placeholder, falling back to the generic name if the lookup throws or
     * yields null, then shows the disconnected view with the retry button in place of the connect
     * button.
     */
    private void handleControlPermissionRevoke() {
        String displayMsg = getResources().getString(R.string.msg_control_permission_revoke);
        String deviceName = null;
        try {
            deviceName = mBTDeviceManager.getConnectedMediaDevice().displayName();
        } catch (Exception e) {
        }

        if (deviceName != null) {
            displayMsg = displayMsg.replace("{DEVICE_NAME}", deviceName);
        } else {
            displayMsg = displayMsg.replace("{DEVICE_NAME}", getResources().getString(R.string.device_name_generic));
        }

        setDisconnectedView(displayMsg);

        if (mBluetoothButton != null) {
            // INVISIBLE rather than GONE keeps the connect button's space, so the layout does not
            // shift.
            mBluetoothButton.setVisibility(View.INVISIBLE);
        }

        if (mRFCommButton != null) {
            mRFCommButton.setVisibility(View.VISIBLE);
        }
    }

    private void handleDeviceDisconnected() {

        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
        String message = getResources().getString(R.string.msg_device_disconnected);
        setDisconnectedView(message);
    }

    /**
     * Both connect and ready events restart the flow through onResume.
     */
    private void handleDeviceConnected() {
        restartActivity();
    }

    private void handleDeviceReady() {
        CtUtilityLogger.i(TAG, "handleDeviceReady()");
        restartActivity();

    }

    /**
     * The flag must be set before onResume, which then finishes this activity and starts
     * StartupActivity.
     */
    private void restartActivity() {
        mRestartActivity = true;
        onResume();
    }

    /**
     * Also reached for ControlStateError. With an unsupported connected device it only re-enables
     * the pending no-device check. Otherwise, if control is not held, it shows a retry message and
     * retries automatically: with the count at 0 or 1 it clears the flags and retries, and at 2 it
     * marks RFComm as failed and leaves retrying to the button.
     */
    private void handleRFCommConnectFailure() {
        if (AppServices.instance().deviceManager().getConnectedMediaDevice() != null
                && !DeviceServices.isCurrentDeviceSupported()) {
            mContinue = true;
        } else {

            if (!mDeviceServices.isInControl()) {
                String errorMsg = getResources().getString(R.string.msg_guide_retry);
                String appName = getResources().getString(R.string.app_name);
                String deviceName = null;
                try {
                    deviceName = mBTDeviceManager.getConnectedMediaDevice().displayName();
                } catch (Exception e) {
                }

                // The guide message carries placeholders for the app name and the device name,
                // filled here with the generic name when the lookup fails.
                String displayMsg = errorMsg.replace("(app name)", appName);

                if (deviceName != null) {
                    displayMsg = displayMsg.replace("(device name)", deviceName);
                } else {
                    displayMsg = displayMsg.replace("(device name)", getResources().getString(R.string.device_name_generic));
                }

                setDisconnectedView(displayMsg);

                if (mBluetoothButton != null) {
                    mBluetoothButton.setVisibility(View.INVISIBLE);
                }

                if (mRFCommButton != null) {
                    mRFCommButton.setVisibility(View.VISIBLE);
                }

                // retry automatically up to two times
                if (mAutoHandleRfCommFailureCount < 2) {
                    CtUtilityLogger.d(TAG, "AutoRetryCount: " + mAutoHandleRfCommFailureCount);
                    mAutoHandleRfCommFailureCount ++;
                    mDeviceServices.setRfcommFailed(false);
                    mDeviceServices.setRFcommFailFromDeviceMainPage(false);
                    retryRFCommConnection();
                } else {
                    mDeviceServices.setRfcommFailed(true);
                    mDeviceServices.setRFcommFailFromDeviceMainPage(true);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values are saved as strings and parsed back in onRestoreInstanceState; the address is
        // saved only for a media device, so its absence leaves mLastUsedDeviceAddress null and
        // onResume skips the comparison.
        outState.putString("restart", Boolean.valueOf(mRestartActivity).toString());
        outState.putString("mAutoHandleRfCommFailureCount", Integer.valueOf(mAutoHandleRfCommFailureCount).toString());

        if (mDeviceServices.getActiveDevice() != null
                && mDeviceServices.isActiveDeviceMediaDevice()) {
            outState.putString("lastAddress", mDeviceServices.getActiveDevice().getCtBluetoothDevice().getAddress());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        // Sets the class loader on the bundle before reading it.
        savedInstanceState.setClassLoader(getClass()
                .getClassLoader());


        String restart = savedInstanceState.getString("restart");
        mRestartActivity = Boolean.parseBoolean(restart);

        mLastUsedDeviceAddress = savedInstanceState.getString("lastAddress");

        // Both keys are written together in onSaveInstanceState, so a bundle saved by this
        // activity has this count.
        mAutoHandleRfCommFailureCount = Integer.valueOf(savedInstanceState.getString("mAutoHandleRfCommFailureCount"));
    }

    /**
     * Releases the shared listeners when the user leaves the app, for example with the Home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");

        AppServices.instance().cleanupListeners();
    }

    /**
     * Shows the progress bar in place of the retry button and works on a background thread. With
     * an active device it waits a second, asks for control again if revoked, then calls onResume
     * on the UI thread because it changes views; without one it asks DeviceServices to initialize
     * the current device again, when supported.
     */
    private void retryRFCommConnection() {
        ProgressBar rfcommProgressBar = (ProgressBar) findViewById(R.id.rfcommProgress);
        rfcommProgressBar.setVisibility(View.VISIBLE);
        mRFCommButton.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("RetryTaskThread");
                CtUtilityLogger.d(TAG, "Has RFComm failed : "
                        + mDeviceServices.hasRfcommFailed());
                if (mDeviceServices.getActiveDevice() != null) {
                    CtUtilityLogger.d(TAG, "Has Active Device.");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mDeviceServices.isControlRevoked()) {
                        mDeviceServices.requestControl();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onResume();
                        }
                    });
                } else {
                    if (DeviceServices.isCurrentDeviceSupported()) {
                        CtUtilityLogger.d(TAG, "No Active Device.");
                        mDeviceServices.retryInitCurrentDevice();
                    }
                }
            }
        }).start();

    }

    /**
     * Every time the window gains focus onResume runs again; with no active device the progress
     * layout is shown first so the no-device check starts from a blank screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        CtUtilityLogger
                .i(TAG,
                        "hasFocus: " + hasFocus + "| Activie Device: "
                                + (mDeviceServices.getActiveDevice() != null));
        if (hasFocus && mDeviceServices.getActiveDevice() != null) {
            CtUtilityLogger.i(TAG, "hasFocus:INSIDE");
            onResume();
        } else if (hasFocus && mDeviceServices.getActiveDevice() == null) {
            setContentView(R.layout.progress);
            onResume();
        }
    }

    /**
     * With Bluetooth on and A2DP connected it waits 15 seconds and, if no device event cleared
     * mContinue, posts code 1 when no media device is connected or 2 when one is connected but not
     * active. With Bluetooth off or no A2DP it posts 1 at once. Codes travel in msg.obj, not
     * msg.what.
     */
    class PauseAndShowNoDevice extends AsyncTask<Void, Void, Void> {

        Handler uiHandler;
        PauseAndShowNoDevice(Handler handler) {
            uiHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (BluetoothAdapter.getDefaultAdapter().isEnabled() && isA2DPConnected()) {
                try {
                    Thread.sleep(15000L);
                } catch (InterruptedException e) {
                }
                if (mContinue) {
                    if (mDeviceServices.getActiveDevice() == null
                            && AppServices.instance()
                            .deviceManager()
                            .getConnectedMediaDevice() == null) {

                        Message msg = uiHandler.obtainMessage();
                        msg.obj = Integer.valueOf(1);
                        uiHandler.sendMessage(msg);

                    } else if (mDeviceServices.getActiveDevice() == null
                            && AppServices.instance()
                            .deviceManager()
                            .getConnectedMediaDevice() != null) {

                        Message msg = uiHandler.obtainMessage();
                        msg.obj = Integer.valueOf(2);
                        uiHandler.sendMessage(msg);

                    }
                }
            } else {
                Message msg = uiHandler.obtainMessage();
                msg.obj = Integer.valueOf(1);
                uiHandler.sendMessage(msg);
            }
            return null;
        }
    }

    /**
     * Reads an Integer code from msg.obj; both codes show the no-device view and code 2 also
     * clears the RFComm failure flag. The weak reference lets a finished activity be collected,
     * after which messages are dropped.
     */
    static class StaticUIHandler extends Handler {

        WeakReference<RemoteActivity> mTarget = null;

        StaticUIHandler(RemoteActivity target) {
            mTarget = new WeakReference<RemoteActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {

            RemoteActivity target = mTarget.get();
            if (target != null) {
                if (msg.obj instanceof Integer) {
                    switch (((Integer) msg.obj).intValue()) {
                    case 1: {
                        target.setDisconnectedView(theInstance.getString(R.string.no_sbx_connected));
                        break;
                    }
                    case 2: {
                        target.setDisconnectedView(theInstance.getString(R.string.no_sbx_connected));

                        target.mDeviceServices.setRfcommFailed(false);

                        break;
                    }

                    default:
                        break;
                    }
                }

            }
        }
    }

    /**
     * Dispatches the what codes posted by the DeviceServices listener on the main thread; unknown
     * codes and messages arriving after the activity is collected do nothing.
     */
    static class StaticDeviceEventHandler extends Handler {

        private WeakReference<RemoteActivity> mTarget = null;

        StaticDeviceEventHandler(RemoteActivity target) {
            mTarget = new WeakReference<RemoteActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {

            RemoteActivity target = mTarget.get();

            if (target != null) {

                switch (msg.what) {
                case 1:
                    target.handleDeviceConnected();
                    break;

                case 2:
                    target.handleDeviceReady();
                    break;

                case 3:
                    target.handleRFCommConnectFailure();
                    break;
                // ControlStateError shares the RFComm failure handling, including its automatic
                // retry count.
                case 4:
                    target.handleRFCommConnectFailure();
                    break;

                case 5:
                    target.handleControlPermissionRevoke();
                    break;
                case 6:
                    target.handleDeviceDisconnected();
                    break;
                default:
                    break;
                }

            }
        }

    }

    /**
     * Rebuilds the mic (what 1) or speaker (what 2) fragment controller after a category change,
     * only while the remote view is shown, since their layout exists only then.
     */
    static class StaticInitHandler extends Handler {

        private WeakReference<RemoteActivity> mTarget = null;

        StaticInitHandler(RemoteActivity target) {
            mTarget = new WeakReference<RemoteActivity>(target);
        }

        @Override
        public void handleMessage(Message msg) {

            RemoteActivity target = mTarget.get();

            if (target != null) {

                switch (msg.what) {
                case 1:
                    if (target.mInsideRemoteView) {
                        target.initMicProfile();
                    }
                    break;
                case 2:
                    if (target.mInsideRemoteView) {
                        target.initSpkProfile();
                    }
                    break;
                }
            }
        }
    }
}
