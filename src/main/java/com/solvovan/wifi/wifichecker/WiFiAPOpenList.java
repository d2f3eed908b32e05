/*
 * Keeps the open APs in memory and mirrors them to SQLite through DBHelper. The constructor loads
 * the stored rows newest first, and new or stronger sightings go to index 0, so the front stays
 * the most recent. add, updatePosition and delete change memory and the database together. update
 * writes only the database, which assumes the caller already changed the object held in the list.
 * clear rebuilds memory from the database after filtering, so in-memory fields that are not stored
 * are reset.
 */
package com.solvovan.wifi.wifichecker;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class WiFiAPOpenList {

    private List<WiFiAP> apList;
    private DBHelper dbHelper;
    /**
     * Creates its own DBHelper and copies every stored AP in database order.
     */
    public WiFiAPOpenList(Context context) {

        apList = new ArrayList<WiFiAP>();
        dbHelper = new DBHelper(context);
        for (WiFiAP ap : dbHelper.getAll()) {
            apList.add(ap);
        }

    }

    /**
     * Memory only; nothing is written to the database.
     */
    void add(WiFiAP ap) {
        apList.add(ap);
    }

    void add(String SSID, String BSSID, int level, LatLng coordinates, float accuracy) {
        WiFiAP ap = new WiFiAP();
        ap.timestamp = System.currentTimeMillis();
        ap.ssid = SSID;
        ap.bssid = BSSID;
        ap.level = level;
        ap.location = coordinates;
        ap.accuracy = accuracy;

        // Index 0 keeps newest-first order, matching how the list is loaded.
        apList.add(0, ap);
        // Add AP to SQLite database
        dbHelper.addAP(ap);
    }

    void delete(int position) {
        WiFiAP ap = apList.get(position);
        // Deletes every database row with this BSSID.
        dbHelper.delete(ap.bssid);
        apList.remove(position);
    }

    /**
     * Linear search that returns -1 when the BSSID is absent.
     */
    int getPositionByBSSID(String bssid) {
        for (int i = 0; i < apList.size(); i++) {
            WiFiAP ap = apList.get(i);
            if (ap.bssid.equals(bssid)) {
                return i;
            }
        }
        return -1;
    }

    boolean isPresent(String bssid) {
        for(WiFiAP ap : apList) {
            if (ap.bssid.equals(bssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only when the entry at position has this BSSID and the new level is strictly
     * stronger. For example, stored -80 and new -70 updates the entry and moves it to the front,
     * while a new -80 returns false and changes nothing.
     */
    boolean updatePosition(int position, String bssid, String ssid, int level, LatLng coordinates, float accuracy) {
        WiFiAP ap = apList.get(position);
        if (ap.bssid.equals(bssid)) {
            if (level > ap.level) {

                ap.timestamp = System.currentTimeMillis();                                              // Update timestamp
                ap.ssid = ssid;                                                                         // Update SSID
                ap.level = level;                                                                       // Update signal level
                // A sighting without a GPS fix reports accuracy 0, so the earlier position is kept
                // rather than replaced.
                if (accuracy != 0) {
                    ap.location = coordinates;                                                          // Update coordinates
                    ap.accuracy = accuracy;                                                             // Update accuracy
                }
                apList.remove(position);                                                                // Remove AP
                apList.add(0, ap);                                                                      // Add AP to the first position
                dbHelper.updateAP(ap);                                                                  // Reflect changes in database
                return true;
            }
        }
        return false;
    }

    void update(WiFiAP ap) {
        dbHelper.updateAP(ap);
    }

    WiFiAP getAP(int position) {
        return apList.get(position);
    }

    int size() {
        return apList.size();
    }

    /**
     * Returns the backing list itself, so any change a caller makes affects this list.
     */
    List<WiFiAP> getAll() {
        return apList;
    }

    public void clear(int clear_type) {
        dbHelper.clear(clear_type);
        // A new list of freshly loaded objects, so markers and isRechecked flags of the old
        // entries are dropped.
        apList = new ArrayList<WiFiAP>();
        for (WiFiAP ap : dbHelper.getAll()) {
            apList.add(ap);
        }
    }
}
