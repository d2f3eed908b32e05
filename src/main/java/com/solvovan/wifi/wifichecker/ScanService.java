/*
 * Runs in the background to find open Wi-Fi networks, record them with a GPS position, and test
 * whether they connect and reach the internet. A scan broadcast reaches WifiScanReceiver, which
 * adds or updates open APs in WiFiAPOpenList (and so the database) and queues strong ones in
 * WiFiAPCheckList. A second thread takes queued APs one at a time in checkAP and writes the conn
 * and inet results back. Changes are reported to the activity by sending the PendingIntent from
 * the latest start command with an UPDATE_ result code. The receiver runs on the main thread,
 * while both lists are also used by the check thread.
 */
package com.solvovan.wifi.wifichecker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScanService extends Service {
    private WifiManager wifiManager;
    private NotificationManager notificationManager;
    private boolean isSoundNotify;
    private boolean isVibrationNotify;
    private Uri ringtone;
    private boolean isRecheck;
    /**
     * True between startScan and stopScan. The scan thread registers the receiver again only while
     * this is set.
     */
    private boolean scantask;
    /**
     * Seconds the scan thread sleeps between scan requests.
     */
    private int scanInterval = 5;
    private String pingAddress = "8.8.8.8";
    /**
     * Set in onDestroy. Each loop ends at its next check, after its current sleep or checkAP call
     * finishes.
     */
    private volatile boolean stopthreads;
    private LocationManager locationManager;
    public WiFiAPOpenList wifiOpenList;
    public WiFiAPCheckList wifiCheckList;
    public List<ScanResult> wifiScanList;
    public MyGpsListner gpsListener;
    private Thread scanthread;
    private Thread checkthread;
    private PendingIntent pendingIntent;
    /**
     * Not null only while the receiver is registered. startScan and stopScan rely on this to avoid
     * registering or unregistering twice.
     */
    private WifiScanReceiver wifiScanReciever;

    @Override
    public void onCreate() {
        super.onCreate();

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Scanning and connection tests both need Wi-Fi switched on.
        wifiManager.setWifiEnabled(true);
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        gpsListener = new MyGpsListner();
        locationManager.addGpsStatusListener(gpsListener);
        // One listener receives both GPS status and location, with updates at most every 500 ms
        // and 1 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, gpsListener);

        // Loads the stored APs from the database, newest first.
        wifiOpenList = new WiFiAPOpenList(this);
        wifiCheckList = new WiFiAPCheckList();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Scanning starts as soon as the service is created, which also posts the ongoing
        // notification.
        startScan();
    }


    @Override
    public void onDestroy() {
        // stopScan posts the paused notification, and cancelAll then removes it.
        stopScan();
        notificationManager.cancelAll();
        locationManager.removeUpdates(gpsListener);
        locationManager.removeGpsStatusListener(gpsListener);
        stopthreads = true;
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every update message goes through the pendingIntent from the most recent start command.
        // A restart by the system brings no intent, and no pendingIntent until the activity starts
        // the service again; until then the service records without sending updates.
        if (intent != null) {
            pendingIntent = intent.getParcelableExtra("pendingIntent");
        }

        // Each thread is created only once, so later start commands only replace pendingIntent.
        if (scanthread == null) {
            scanthread = new Thread(new Runnable() {
                public void run() {
                    while (!stopthreads) {
                        // The receiver unregisters itself after each batch, so it is registered
                        // again every round while scanning. stopScan takes the same lock, so a
                        // pause can't fall between the check and the call.
                        synchronized (ScanService.this) {
                            if (scantask) {
                                startScan();
                            }
                        }
                            // A scan is requested every round, even while paused. With no receiver
                            // registered, those results are not recorded.
                            wifiManager.startScan();
                        try {
                            // Until setScanInterval is called, also in a service that the system
                            // restarted on its own, scanInterval is the settings' default of 5 s.
                            TimeUnit.SECONDS.sleep(scanInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            scanthread.start();
        }
        if (checkthread == null) {
            checkthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!stopthreads) {
                        // At most one queued AP is tested per round. checkAP itself blocks for at
                        // least CONNECTION_WAIT_TIME seconds plus any ping.
                        if (wifiCheckList.size() != 0) {
                            checkAP();
                        }
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            checkthread.start();
        }

        // START_STICKY has the system restart the service after it is killed, and the restart
        // brings a null intent.
        return START_STICKY;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Lets a client bound in the same process get this service and call its setters directly.
     */
    public class LocalBinder extends Binder {
        ScanService getService() {
            return ScanService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Tests the AP at the head of the check queue. It adds an open network for that AP, connects,
     * waits, compares the connected BSSID, and pings if the BSSID matches. If that ping succeeds,
     * it may play a sound or vibrate. The result then goes into the open list and the database,
     * and the head is removed.
     */
    void checkAP() {
        WiFiAP ap_check = wifiCheckList.getAP(0);
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        conf.SSID = "\"" + ap_check.ssid + "\"";
        conf.BSSID = ap_check.bssid;
        conf.priority = 1;

        // KeyMgmt.NONE marks the network as open, with no password.
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        conf.status = WifiConfiguration.Status.ENABLED;

        int netId = wifiManager.addNetwork(conf);
        // true tells the system to connect to this network and disable all the others.
        wifiManager.enableNetwork(netId, true);
        try {
            TimeUnit.SECONDS.sleep(MyConstants.CONNECTION_WAIT_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Whatever the device is connected to after the wait is compared with the AP. A connection
        // still in progress counts as a failure.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Example: the connected BSSID equals ap_check.bssid, so conn becomes CONN_ENABLE (2), and
        // a successful ping then gives inet INET_ENABLE (2). Otherwise conn stays CONN_DISABLE (1)
        // and inet stays 0.
        int conn = MyConstants.CONN_DISABLE;
        // Internet state stays unknown (0) unless the AP connection succeeded
        int inet = 0;
        if (wifiInfo.getBSSID() != null) {
            if (wifiInfo.getBSSID().equals(ap_check.bssid)) {
                conn = MyConstants.CONN_ENABLE;
                if (isOnline()) {
                    inet = MyConstants.INET_ENABLE;
                } else {
                    inet = MyConstants.INET_DISABLE;
                }
                if (inet == MyConstants.INET_ENABLE) {
                    if (isSoundNotify) {
                        MediaPlayer mPlayer = new MediaPlayer();
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        // The player is released when the sound ends, or at once if the ringtone
                        // can't be loaded.
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        try {
                            mPlayer.setDataSource(getApplicationContext(), ringtone);
                            mPlayer.prepare();
                            mPlayer.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                            mPlayer.release();
                        }
                    }

                    if (isVibrationNotify) {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 1500 ms.
                        v.vibrate(1500);
                    }
                }
            }
        }

        wifiManager.disableNetwork(netId);
        // enableNetwork above disabled every other network. They are enabled again so that the
        // device can go back to its usual network.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration other : networks) {
                if (other.networkId != netId) {
                    wifiManager.enableNetwork(other.networkId, false);
                }
            }
        }

        // The result goes to the open-list entry rather than the queued copy, because queue
        // entries are separate objects that hold only SSID and BSSID.
        WiFiAP ap_update = wifiOpenList.getAP(wifiOpenList.getPositionByBSSID(ap_check.bssid));
        ap_update.conn = conn;
        ap_update.inet = inet;
        wifiOpenList.update(ap_update);
        // The head is removed only after its result is saved. APs queued during the test wait
        // behind it.
        wifiCheckList.remove(0);
        notifyOpenListUpdate();
    }

    /**
     * Sends three ICMP pings to the address from setPingAddress, by default a public DNS server,
     * and blocks until they finish. Exit code 0 means at least one reply came back.
     */
    public boolean isOnline() {
        boolean isOnline = false;
        Process ipProcess;
        Runtime runtime = Runtime.getRuntime();
        try {
            ipProcess = runtime.exec("/system/bin/ping -c 3 " + pingAddress);
            // Blocks the calling thread until ping exits. An IOException or an interrupt leaves
            // the result false.
            int exitValue = ipProcess.waitFor();
            if (exitValue == 0) {
                isOnline = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isOnline;

    }

    /**
     * Tells the activity the open list changed; without a pendingIntent it does nothing.
     */
    void notifyOpenListUpdate() {
        try {
            if (pendingIntent != null) {
                pendingIntent.send(ScanService.this, MyConstants.UPDATE_OPEN_LIST, new Intent());
            }
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }


    }

    /**
     * A fixed notification ID means each call replaces the previous ongoing notification. Tapping
     * it opens MainActivity.
     */
    private void showNotification(String title) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("WiFi Checker")
                .setOngoing(true)
                .setContentText(title);
        int NOTIFICATION_ID = 12345;
        Intent targetIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Tracks whether GPS has a fix and stores the latest location. getAccuracy returns 0 without a
     * fix, and that value marks records as having no position.
     */
    public class MyGpsListner implements GpsStatus.Listener, LocationListener {
        private int satellitesTotal;
        private int satellitesUsed;
        private double latitude;
        private double longtitude;
        private float accuracy;
        private long locationTime = 0;
        private boolean gpsFix;
        /**
         * Milliseconds after the last location at which the fix counts as lost.
         */
        private static final long DURATION_TO_FIX_LOST_MS = 10000;

        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    gpsFix = true;
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    // The fix holds only if the last location is less than 10 s old. For example,
                    // a location at time t and a status at t + 12000 ms give false.
                    gpsFix = (System.currentTimeMillis() - locationTime) < DURATION_TO_FIX_LOST_MS;
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    gpsFix = false;
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    gpsFix = false;
                    break;
            }
            // Counts visible satellites and those used in the current fix.
            GpsStatus status = locationManager.getGpsStatus(null);
            int count = 0;
            int satused = 0;
            for (GpsSatellite sat: status.getSatellites()) {
                count++;
                if (sat.usedInFix()) {
                    satused++;
                }
            }
            satellitesTotal = count;
            satellitesUsed = satused;
            // Fewer than 4 satellites in use clears the fix, whatever the event was.
            if (satellitesUsed < 4) {
                gpsFix = false;
            }
        }

        @Override
        public void onLocationChanged(android.location.Location location) {
            latitude = location.getLatitude();
            longtitude = location.getLongitude();
            accuracy = location.getAccuracy();
            // Read by the satellite-status check to judge whether the fix is still fresh.
            locationTime = location.getTime();
            try {
                if (pendingIntent != null) {
                    pendingIntent.send(ScanService.this, MyConstants.UPDATE_LOCATION, new Intent());
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

        public LatLng getLatLng() {
            return new LatLng(latitude, longtitude);
        }

        public float getAccuracy() {
            // Overwrites the stored accuracy, so it stays 0 until the next location update, even
            // if the fix returns earlier.
            if (!gpsFix) accuracy = 0;
            return accuracy;
        }

    }

    /**
     * Handles one batch of scan results. It records open APs, queues strong ones for testing,
     * reports to the activity, and then unregisters itself.
     */
    class WifiScanReceiver extends BroadcastReceiver {
        public void onReceive(Context c, Intent intent) {
            wifiScanList = wifiManager.getScanResults();
            boolean isOpenUpdated = false;
            for(ScanResult scanResult : wifiScanList) {
                // Any capability string containing WEP or WPA is skipped. Everything else is
                // treated as open.
                if ((scanResult.capabilities.contains("WEP"))
                        || (scanResult.capabilities.contains("WPA"))
                        || (scanResult.capabilities.contains("WPA2"))) { }
                else {
                    int position = wifiOpenList.getPositionByBSSID(scanResult.BSSID);
                    // A known AP is updated only when the new signal is stronger. A new AP is
                    // always added and counts as an update.
                    if (position != -1) {
                        if (wifiOpenList.updatePosition(position,
                                scanResult.BSSID,
                                scanResult.SSID,
                                scanResult.level,
                                gpsListener.getLatLng(),
                                gpsListener.getAccuracy())) {
                            isOpenUpdated = true;
                        }
                    } else {
                        wifiOpenList.add(scanResult.SSID,
                                scanResult.BSSID,
                                scanResult.level,
                                gpsListener.getLatLng(),
                                gpsListener.getAccuracy());
                        isOpenUpdated = true;
                    }
                    // Looked up again because add and updatePosition move the AP to index 0, which
                    // makes the earlier position stale.
                    WiFiAP ap = wifiOpenList.getAP(wifiOpenList.getPositionByBSSID(scanResult.BSSID));
                    if (scanResult.level >= MyConstants.GOOD_SIGNAL_STRENGTH) {
                        // Queue APs never checked yet, or once more when rechecking is enabled
                        if ((ap.conn == 0) || ((!ap.isRechecked) && (isRecheck))) {
                            ap.isRechecked = true;
                            wifiCheckList.add(ap.ssid, ap.bssid);
                        }
                    }
                }
            }

            try {
                if (pendingIntent != null) {
                    // Forwards the system broadcast intent with the UPDATE_SCAN_LIST result code.
                    pendingIntent.send(ScanService.this, MyConstants.UPDATE_SCAN_LIST, intent);
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            if (isOpenUpdated) {
                notifyOpenListUpdate();
            }
            // Dropped after one batch; the scan thread registers it again next round while
            // scanning is on.
            unregisterReceiver(wifiScanReciever);
            wifiScanReciever = null;
        }

    }

    public boolean isScantask() {
        return scantask;
    }

    /**
     * Registers the receiver only if none is registered. The notification is posted only on the
     * change from paused to scanning.
     */
    public void startScan() {
        if (wifiScanReciever == null) {
            wifiScanReciever = new WifiScanReceiver();
            registerReceiver(wifiScanReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        if (!scantask) {
            showNotification(getResources().getString(R.string.action_scan_started));
        }
        scantask = true;
    }

    /**
     * Synchronized on the service, the same lock the scan thread holds while it registers the
     * receiver again.
     */
    public synchronized void stopScan() {
        if (wifiScanReciever != null) {
            unregisterReceiver(wifiScanReciever);
            wifiScanReciever = null;
        }

        if(scantask) {
            showNotification(getResources().getString(R.string.action_scan_paused));
        }
        scantask = false;
    }

    /**
     * In seconds. It takes effect after the scan thread's current sleep.
     */
    public void setScanInterval(int interval) {
        scanInterval = interval;
    }

    /**
     * The ringtone is played only when sound is on and a test reaches the internet.
     */
    public void setNotifications(boolean sound, Uri rtpath, boolean vibration) {
        isSoundNotify = sound;
        ringtone = rtpath;
        isVibrationNotify = vibration;
    }

    public void setRecheck(boolean recheck) {
        isRecheck = recheck;
    }

    /**
     * Appended as-is to the ping command line in isOnline.
     */
    public void setPingAddress(String address) {
        pingAddress = address;
    }
}
