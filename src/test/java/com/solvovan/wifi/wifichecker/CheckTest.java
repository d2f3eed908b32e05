/*
 * Runs the app under Robolectric through HostedApp, plays scan batches, and waits until the
 * service's check queue empties. The first test reads the database and the screen to see which APs
 * were checked and how. The second toggles the recheck preference on the real settings screen and
 * returns from it, to show that an AP which has already been checked is queued exactly once more.
 */
package com.solvovan.wifi.wifichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** The connection check, and settings reaching the service. */
public class CheckTest extends HostedApp {

    @Test
    public void strongApsAreCheckedAndMarked() {
        // Sound is on, but the chosen ringtone can't be loaded: the check goes on without it.
        settings.edit().putBoolean("vibration", true).putBoolean("sound", true).putString("ringtone", "content://media/1").commit();
        // Robolectric's media player throws IOException on this URI, so the sound part of the
        // notification fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("content://media/1")), new IOException());
        // The device's usual network, which each check turns off for a while.
        int usual = wifiManager.addNetwork(new WifiConfiguration());
        // The usual network starts enabled, so the final assertion shows it is enabled again after
        // the check has turned it off.
        wifiManager.enableNetwork(usual, false);
        // The radio reports aa:00 as connected, which is the AP that passes the connection check
        // below.
        join("aa:00");
        launch();
        // Three open APs at -70, -75 and -76 dBm; the assertions show the two stronger ones
        // checked and "Far" left unchecked.
        scan(ap("Cafe", "aa:00", "[ESS]", -70), ap("Other", "bb:00", "[ESS]", -75), ap("Far", "cc:00", "[ESS]", -76));
        until(() -> service.wifiCheckList.size() == 0);
        // Database rows come back with the last-scanned AP first: Far, then Other, then Cafe.
        List<WiFiAP> saved = new DBHelper(app).getAll();
        assertEquals("Far", saved.get(0).ssid);
        assertEquals(0, saved.get(0).conn);
        assertEquals(MyConstants.CONN_DISABLE, saved.get(1).conn);
        assertEquals(0, saved.get(1).inet);
        assertEquals(MyConstants.CONN_ENABLE, saved.get(2).conn);
        assertEquals(MyConstants.INET_ENABLE, saved.get(2).inet);
        // Row colours are redrawn only after the service's update message, so the test waits for
        // Cafe's row to turn green.
        until(() -> rowColour(2) == Color.parseColor(MyConstants.GREEN));
        assertEquals(Color.parseColor(MyConstants.RED), rowColour(1));
        // Vibration is on, so the check notification vibrates for 1500 ms even though the sound
        // failed.
        assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(usual));
    }

    @Test
    public void recheckFromTheSettingsScreenQueuesACheckedApOnceMore() {
        // The saved AP's BSSID equals its SSID, "Cafe", and it is already marked CONN_DISABLE.
        save("Cafe", 1000, 48.5, 5f, MyConstants.CONN_DISABLE, 0);
        launch();
        scan(ap("Cafe", "Cafe", "[ESS]", -70));
        // An AP that has already been checked is not queued while recheck is off.
        assertEquals(0, service.wifiCheckList.size());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        ((CheckBoxPreference) screen.findPreference("recheck")).setChecked(true);
        screen.finish();
        // The result is delivered to the request started with UPDATE_SETTINGS, so onActivityResult
        // reapplies the settings, now with recheck on.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        scan(ap("Cafe", "Cafe", "[ESS]", -72));
        // With recheck on, the checked AP is queued again.
        assertEquals(1, service.wifiCheckList.size());
        until(() -> service.wifiCheckList.size() == 0);
        scan(ap("Cafe", "Cafe", "[ESS]", -71));
        // After that one recheck, a further scan of the same AP queues nothing.
        assertEquals(0, service.wifiCheckList.size());
    }
}
