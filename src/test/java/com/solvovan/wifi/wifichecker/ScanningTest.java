/*
 * Launches the app under Robolectric, plays GPS fixes and Wi-Fi scan batches, and reads back the
 * screen rows, their colours, the notification and the database. It covers starting and binding
 * the service and filtering out secured APs. It also checks which reading an AP keeps when it is
 * seen again, how APs are saved without a usable fix, how saved APs are listed and coloured, and
 * recording by a service started with no activity.
 */
package com.solvovan.wifi.wifichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.GpsStatus;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.List;

/** Start, scan and record, GPS, saved APs. */
public class ScanningTest extends HostedApp {

    @Test
    public void launchStartsAndBindsTheScanService() {
        launch();
        assertNotNull(service.wifiOpenList);
        // Notification 12345 is the service's ongoing one; its text reports the scan state.
        assertEquals("Scan started", notificationText());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scanAddsOpenApsAndKeepsTheStrongestReading() {
        launch();
        // Four satellites in use gives a fix of 48.5, 2.25 at 8 m.
        gps(4, 48.5, 2.25, 8f, System.currentTimeMillis());
        // Home's capabilities contain WPA2, so only Cafe is kept as an open AP.
        scan(ap("Cafe", "aa:00", "[ESS]", -80), ap("Home", "bb:00", "[WPA2-PSK-CCMP][ESS]", -50));
        scan(ap("Park", "cc:00", "[ESS]", -85));
        // The newer AP, Park, is listed first; both rows carry the fix taken when they were seen.
        assertEquals(Arrays.asList("Park  cc:00  -85 dBm\n48.5, 2.25  ±8.0 m", "Cafe  aa:00  -80 dBm\n48.5, 2.25  ±8.0 m"),
                rows(R.id.open_list));

        gps(4, 48.75, 2.5, 4f, System.currentTimeMillis() + 1000);
        scan(ap("Cafe", "aa:00", "[ESS]", -78));
        // At -78 dBm Cafe's reading is stronger than -80, so both the level and the location are
        // replaced with the newer fix, and Cafe moves to row 0.
        assertEquals("Cafe  aa:00  -78 dBm\n48.75, 2.5  ±4.0 m", rows(R.id.open_list).get(0));
        scan(ap("Park", "cc:00", "[ESS]", -90));
        // At -90 dBm Park's reading is weaker than -85, so its earlier level and location stay.
        assertEquals("Park  cc:00  -85 dBm\n48.5, 2.25  ±8.0 m", rows(R.id.open_list).get(1));

        List<WiFiAP> saved = new DBHelper(app).getAll();
        // Repeated sightings update the existing rows; no duplicates are added.
        assertEquals(2, saved.size());
        assertEquals(-78, saved.get(0).level);
        assertEquals(48.75, saved.get(0).location.latitude, 0);
    }

    @Test
    public void withoutAFixApsAreSavedWithoutLocationAndKeepTheirCoordinates() {
        launch();
        // With three satellites in use, the location view shows the coordinates but an accuracy of
        // 0.0.
        gps(3, 48.5, 2.25, 8f, System.currentTimeMillis());
        assertEquals("48.5, 2.25  ±0.0 m", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        scan(ap("Cafe", "aa:00", "[ESS]", -80));

        // This location is stamped 12 s in the past; the satellite status event that follows
        // reports four used of five.
        gps(4, 48.75, 2.5, 4f, System.currentTimeMillis() - 12000);
        ((DeviceShadows.GpsReceiver) Shadow.extract(locationManager))
                .fireGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS, 5, 4);
        scan(ap("Cafe", "aa:00", "[ESS]", -70));
        WiFiAP ap = new DBHelper(app).getAll().get(0);
        assertEquals(0f, ap.accuracy, 0);
        assertEquals(-70, ap.level);
        // Cafe's level rises to -70, but its accuracy stays 0 and its latitude stays 48.5, so that
        // location was not used.
        assertEquals(48.5, ap.location.latitude, 0);
    }

    @Test
    public void savedApsComeBackNewestFirstColouredByTheirCheck() {
        // Timestamps of 1000, 2000 and 3000 set the order, newest first; 48.858370 prints as
        // 48.85837.
        save("Old", 1000, 48.858370, 5f, MyConstants.CONN_DISABLE, 0);
        save("Mid", 2000, 48.5, 5f, MyConstants.CONN_ENABLE, MyConstants.INET_DISABLE);
        save("New", 3000, 48.5, 5f, MyConstants.CONN_ENABLE, MyConstants.INET_ENABLE);
        launch();
        List<String> rows = rows(R.id.open_list);
        assertEquals("New  New  -70 dBm\n48.5, 2.25  ±5.0 m", rows.get(0));
        assertEquals("Old  Old  -70 dBm\n48.85837, 2.25  ±5.0 m", rows.get(2));
        assertEquals(Color.parseColor(MyConstants.GREEN), rowColour(0));
        assertEquals(Color.parseColor(MyConstants.YELLOW), rowColour(1));
        // The colours follow the check state: internet gives green, connected without internet
        // gives yellow, and CONN_DISABLE gives red.
        assertEquals(Color.parseColor(MyConstants.RED), rowColour(2));
    }

    @Test
    public void aServiceRestartedByTheSystemGoesOnRecording() {
        service = Robolectric.buildService(ScanService.class).create().get();
        // The service is created with no activity and started with a null intent, as happens when
        // the system restarts a service.
        service.onStartCommand(null, 0, 1);
        shadowOf(wifiManager).setScanResults(Arrays.asList(ap("Cafe", "aa:00", "[ESS]", -80)));
        // Nothing is on screen here, so the test waits on the service's own list instead of the
        // rows.
        until(() -> service.wifiOpenList.getAll().size() == 1);
    }
}
