/*
 * Holds APs waiting for a connection test, taken from index 0 in the order added. Each BSSID
 * appears at most once, and an entry carries only SSID and BSSID.
 */
package com.solvovan.wifi.wifichecker;

import java.util.ArrayList;
import java.util.List;

public class WiFiAPCheckList {
    public List<WiFiAP> apList = new ArrayList<WiFiAP>();

    /**
     * Does nothing if the BSSID is already queued. The check is a linear search.
     */
    public void add(String SSID, String BSSID) {
        for (WiFiAP ap : apList) {
            if (ap.bssid.equals(BSSID)) {
                return;
            }
        }
        WiFiAP ap = new WiFiAP();
        ap.bssid = BSSID;
        ap.ssid = SSID;
        apList.add(ap);
    }

    public void remove(int location) {
        apList.remove(location);
    }

    public int size() {
        return apList.size();
    }

    public WiFiAP getAP(int location) {
        return apList.get(location);
    }
}
