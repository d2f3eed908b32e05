/*
 * Shared codes and settings. UPDATE_ values are result codes sent to the activity through the
 * service's PendingIntent, and CLEAR_ values choose the DBHelper.clear filter.
 */
package com.solvovan.wifi.wifichecker;

public class MyConstants {
    public static final int UPDATE_SCAN_LIST = 1;
    public static final int UPDATE_OPEN_LIST = 2;
    public static final int UPDATE_LOCATION = 3;
    public static final int UPDATE_SETTINGS = 4;
    /**
     * Check states for conn and inet; the value 0, which is none of these, means the AP has not
     * been checked yet.
     */
    public static final int CONN_DISABLE = 1;
    public static final int CONN_ENABLE = 2;
    public static final int INET_DISABLE = 1;
    public static final int INET_ENABLE = 2;
    public static final String RED = "#E50000";
    public static final String YELLOW = "#FFE700";
    public static final String GREEN = "#00AE00";
    public static final String PREFS_BGND = "#757575";
    /**
     * Signal thresholds in dBm. An open AP at or above GOOD_SIGNAL_STRENGTH, for example -70, is
     * queued for a connection test, while one at -80 is not.
     */
    public static final int MID_SIGNAL_STRENGTH = -85;
    public static final int GOOD_SIGNAL_STRENGTH = -75;
    /**
     * Seconds that checkAP waits after asking to connect.
     */
    public static final int CONNECTION_WAIT_TIME = 5;
    public static final int DEFAULT_CAMERA_ZOOM = 16;
    public static final int CLEAR_ALL = 0;
    public static final int CLEAR_WITHOUT_LOCATION = 1;
    public static final int CLEAR_WITHOUT_AP_CONNECTION = 2;
    public static final int CLEAR_WITHOUT_INET_CONNECTION = 3;
    public static final int EXPORT_KML = 1;
    public static final int EXPORT_CSV = 2;

}
