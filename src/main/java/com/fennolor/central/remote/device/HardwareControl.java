/*
 * Exposes the hardware-button and audio-level operations of a DeviceControl shared with its owner,
 * and relays the device's replies to registered Listener objects. Requests such as getButtonState
 * and getAudioLevel go straight to the DeviceControl. The answers arrive later through an
 * anonymous Observer, which sends button-state, audio-level and device-event callbacks to separate
 * handlers. Listeners are kept in a SharedObserverListeners built from the DeviceControl and that
 * Observer. cleanup drops both references, so no method may be used afterwards.
 */
package com.fennolor.central.remote.device;

import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.GetAudioLevelCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class HardwareControl
{

    //=======================================================================
    // NESTED CLASS DEFINITIONS
    //=======================================================================

    public interface Listener
    {
        // hardware button callback
        public void updateButtonState(long state);
        
        //audio level data callback
        public void updateAudioLevel(byte index, short level);
        
        /**
         * Called on each registered listener when the device reports eDeviceEvent_DeviceReady, the
         * only event this class acts on.
         */
        public void hardwareSubFeatureSupportReady();
    }

    //=======================================================================
    // VARIABLE DECLARATIONS
    //=======================================================================
    private static final String            TAG = "HardwareControl";

    // data members
    private DeviceControl               mServices;
    private SharedObserverListeners<Listener> mListeners;

    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable ob, Object data)
        {
            if ( data != null )
            {
                // The checks are exclusive, so each callback object reaches at most one handler;
                // data of any other type is dropped.
                if ( data instanceof GetHardwareButtonCallback )
                    handleData( (GetHardwareButtonCallback) data );
                else if( data instanceof DeviceEventCallback )
                    handleEvent( (DeviceEventCallback) data );
                else if ( data instanceof GetAudioLevelCallback )
                    handleAudioLevelData( (GetAudioLevelCallback) data );
            }
        }
    };


    //=======================================================================
    // CONSTRUCTORS
    //=======================================================================
    public HardwareControl(DeviceControl controlService)
    {
        mServices = controlService;

        // mServices must be assigned first because the listener holder is built from it together
        // with mObserver.
        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
    }

    //=======================================================================
    // METHODS
    //=======================================================================
    
    // --------------------------------------------------------------------------------
    // cleanup methods
    // --------------------------------------------------------------------------------
    void cleanupListeners()
    {
        CtUtilityLogger.v( TAG, "cleanupListeners()" );
        mListeners.cleanupListeners();
    }
    
    void cleanup()
    {
        CtUtilityLogger.v( TAG, "cleanup()" );
        // Listeners are cleared before the references are nulled; after this, addListener and
        // every delegating method throw NullPointerException.
        cleanupListeners();
        
        mListeners = null;
        mServices = null;
    }
    
    // --------------------------------------------------------------------------------
    // listeners
    // --------------------------------------------------------------------------------
    public void addListener( Listener listener )
    {
        mListeners.addListener( listener );
    }

    public void removeListener( Listener listener )
    {
        mListeners.removeListener( listener );
    }

    public boolean supportHardwareButtons() 
    {
        return mServices.supportHardwareButtons();
    }
    /**
     * Request the hardware button states from the device
     */
    public void getButtonState()
    {
        // Only sends the request; the state comes back later through handleData and each
        // listener's updateButtonState.
        mServices.getButtonStates();
    }
    
    public boolean supportSBXMasterEnable()
    {	
    	// Asks whether button index 1 is supported, exactly like isButtonSupported(1).
    	return mServices.isButtonSupported( 1 );
    }
    
    public boolean isButtonSupported(int whichButton)
    {
    	return mServices.isButtonSupported(whichButton);
    }
    
    /**
     * Set hardware button states
     * 
     * @param whichButton hardware button 
     * @param enableButton button state
     */
    public void setButton(int whichButton, boolean enableButton)
    {    
    	mServices.setButton(whichButton, enableButton);
    }
    // --------------------------------------------------------------------------------
    // AudioLevel
    // --------------------------------------------------------------------------------
    /**
     * Check whether AudioControls are queried successfully for obtaining control
     * IDs
     * 
     * @return true AudioControls are ready
     * @return false AudioControls are not queried yet
     */
    public boolean isAudioControlReady()
    {
        return mServices.isAudioControlReady();
    }

    /**
     * Getting all supported device's AudioControls
     * 
     * @return ArrayList of stAudioControl
     */
    public ArrayList<stAudioControl> getAudioControl()
    {
        return mServices.getAudioControl();
    }
    
    /**
     * Getting Audio Level from specify Control ID
     * @param controlIndex
     */
    public void getAudioLevel( byte controlIndex)
    {
    	// The result arrives later through handleAudioLevelData, which passes the index and level
    	// to each listener's updateAudioLevel.
    	mServices.getAudioLevel( controlIndex);
    }
    
    /**
     * Setting Audio Level to specify Control ID
     * @param controlIndex
     * @param level
     */
    public void setAudioLevel( byte controlIndex, short level )
    {
    	mServices.setAudioLevel( controlIndex, level);
    }
    
    // --------------------------------------------------------------------------------
    // DataCallback Handlers
    // --------------------------------------------------------------------------------
    // method to process data
    private void handleData( GetHardwareButtonCallback data )
    {        
        // notify listeners
        for ( Listener l : mListeners.get() )
        {   
            // The state is read from the same callback for each listener, so every listener
            // receives the identical value.
            long state = data.state();
            l.updateButtonState( state );
        }
    }
    private void handleAudioLevelData( GetAudioLevelCallback data )
    {        
        // notify listeners
        for ( Listener l : mListeners.get() )
        {   
            // Every listener gets the values carried by this one callback; for example, index 2
            // and level 100 reach each listener unchanged.
            byte controlIndex = data.index();
            short level = data.level();            
            l.updateAudioLevel( controlIndex, level );
        }
    }
    // --------------------------------------------------------------------------------
    // EventCallback Handlers
    // --------------------------------------------------------------------------------
    // method to process data
    private void handleEvent( DeviceEventCallback data )
    {
        // Only eDeviceEvent_DeviceReady triggers a notification here and all other events are
        // ignored; DeviceServices forwards the full event set to its own listeners.
        DeviceEvent event = data.event();
        // process data
        switch ( event )
        {
        case eDeviceEvent_DeviceReady:
            {
                for ( Listener listener : mListeners.get() )
                {
                    listener.hardwareSubFeatureSupportReady();
                }
            }
            break;
            
        default:
            // pass
            break;
        }
    }

}
