/*
 * One open access point: when and where it was seen, its signal, and its test results. marker and
 * isRechecked are never written to the database.
 */
package com.solvovan.wifi.wifichecker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class WiFiAP {
    public long timestamp;
    public String bssid;
    public String ssid;
    public int level;
    public LatLng location;
    public float accuracy;
    public int visible;
    public int conn;
    /**
     * Test states, where 0 means unchecked and other values are the CONN_ and INET_ constants.
     */
    public int inet;
    public Marker marker;
    public boolean isRechecked;
}
