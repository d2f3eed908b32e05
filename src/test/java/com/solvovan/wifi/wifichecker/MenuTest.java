/*
 * Drives the options menu and the open list's long press against a launched app. Each test checks
 * both the screen rows and the database, so the service's list and its stored copy are seen to
 * stay in step. Row text is reduced to SSIDs by ssids().
 */
package com.solvovan.wifi.wifichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** Pause and resume, delete one AP, clear saved APs. */
public class MenuTest extends HostedApp {

    @Test
    public void scanItemPausesAndResumes() {
        launch();
        // onCreateOptionsMenu inflates the real items into this menu, so findItem works in
        // onPrepareOptionsMenu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Scanning is running after launch, so the first click pauses it.
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        assertFalse(service.isScantask());
        assertEquals("Scan paused", notificationText());
        activity.onPrepareOptionsMenu(menu);
        // The title shown is the opposite action, "Start scan", while scanning is paused.
        assertEquals("Start scan", menu.findItem(R.id.action_scan).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_scan);
        assertTrue(service.isScantask());
        assertEquals("Scan started", notificationText());
    }

    @Test
    public void longPressDeletesTheAp() {
        // Newest first on screen, so "New" (time 2000) is row 0, the row pressed below.
        save("Old", 1000, 48.5, 5f, 0, 0);
        save("New", 2000, 48.5, 5f, 0, 0);
        launch();
        ListView list = activity.findViewById(R.id.open_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("Old", ssids());
        assertEquals(1, new DBHelper(app).getAll().size());
    }

    @Test
    public void clearItemsKeepOnlyTheRowsTheyDoNotSelect() {
        launch();
        int[] items = {R.id.action_clear_all, R.id.action_clear_without_location,
                R.id.action_clear_without_ap_connection, R.id.action_clear_without_inet_connection};
        // Clearing without AP connection also removes the unchecked AP without location.
        String[] remaining = {"", "Inet NoInet Failed", "Inet NoInet", "Inet"};
        // Each pass resets the database to the same four APs before pressing one clear item, so
        // every item starts from identical data.
        for (int i = 0; i < items.length; i++) {
            new DBHelper(app).clear(MyConstants.CLEAR_ALL);
            // Latitude 0 with accuracy 0 is saved as an AP with no location fix, and it is
            // unchecked (conn 0).
            save("NoFix", 1000, 0, 0f, 0, 0);
            save("Failed", 2000, 48.5, 5f, MyConstants.CONN_DISABLE, 0);
            save("NoInet", 3000, 48.5, 5f, MyConstants.CONN_ENABLE, MyConstants.INET_DISABLE);
            save("Inet", 4000, 48.5, 5f, MyConstants.CONN_ENABLE, MyConstants.INET_ENABLE);
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(remaining[i], ssids());
            // The service's list and the database must hold the same number of APs after each
            // clear.
            assertEquals(service.wifiOpenList.size(), new DBHelper(app).getAll().size());
        }
    }

    private String ssids() {
        List<String> ssids = new ArrayList<>();
        for (String row : rows(R.id.open_list)) {
            // Each row begins with the SSID followed by spaces, so the first token of the split is
            // the SSID.
            ssids.add(row.split(" ")[0]);
        }
        return String.join(" ", ssids);
    }
}
