package com.fennolor.lib.utility;

/**
 * Stand-in for the maker's utility library (not served by any registry): the device errors that
 * can be simulated, and whether simulation is allowed in this build.
 */
public final class CtUtilityErrorSim {

    /** One value for each device event that the device control can simulate. */
    public enum SIMULATED_ERROR_EVENT {
        CONTROL_REVOKE,
        RFCOMM_CONNECT_FAILURE,
        CONTROL_STATE_ERROR,
        DEVICE_DISCONNECTED,
        DEVICE_HANG
    }

    private CtUtilityErrorSim() {
    }

    /** Simulation is on for every build that is not an official release. */
    public static boolean isErrorSimulationEnabled() {
        return !CtUtilityBuildConstants.IS_OFFICIAL_BUILD;
    }
}
