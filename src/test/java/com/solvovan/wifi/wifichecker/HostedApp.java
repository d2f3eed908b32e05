package com.solvovan.wifi.wifichecker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: launches MainActivity, delivers the start command to the service it
 * binds, plays the Wi-Fi radio and the GPS receiver, and reads the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    protected final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    protected MainActivity activity;
    protected ScanService service;

    /** Settings as the settings screen saves them: scans every second, pings this machine. */
    protected final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    protected void launch() {
        settings.edit().putString("scan_interval", "1").putString("ping_address", "127.0.0.1").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        service = activity.scanService;
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Saves an AP to the database as the service would have, before or while the app runs. */
    protected void save(String ssid, long time, double latitude, float accuracy, int conn, int inet) {
        WiFiAP ap = new WiFiAP();
        ap.timestamp = time;
        ap.ssid = ssid;
        ap.bssid = ssid;
        ap.level = -70;
        ap.location = new LatLng(latitude, 2.25);
        ap.accuracy = accuracy;
        ap.conn = conn;
        ap.inet = inet;
        new DBHelper(app).addAP(ap);
    }

    protected static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
    }

    /** Plays one batch of scan results, and waits until the screen shows it. */
    protected void scan(ScanResult... results) {
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(results)));
        List<String> shown = new ArrayList<>();
        for (ScanResult result : results) {
            shown.add(result.SSID + "  " + result.level + " dBm");
        }
        until(() -> rows(R.id.scan_list).equals(shown));
        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
    }

    /** The radio is connected to the AP with this BSSID. */
    protected void join(String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Satellites used in the fix, a first-fix event, then a location taken at time. */
    protected void gps(int used, double latitude, double longitude, float accuracy, long time) {
        DeviceShadows.GpsReceiver receiver = Shadow.extract(locationManager);
        receiver.fireGpsStatus(GpsStatus.GPS_EVENT_FIRST_FIX, used + 1, used);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Updates are requested at most every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        idle();
    }

    protected List<String> rows(int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** The text of the service's ongoing notification. */
    protected String notificationText() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(12345).extras.getString(Notification.EXTRA_TEXT);
    }

    protected int rowColour(int position) {
        ListView list = activity.findViewById(R.id.open_list);
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until condition holds, 30 s at most. */
    protected static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }
}
