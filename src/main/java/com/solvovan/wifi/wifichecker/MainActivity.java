/*
 * Every update from the service comes back through onActivityResult. The service is given a
 * PendingIntent from createPendingResult, so each message arrives with request code 0 and a result
 * code naming what changed, and the activity then rereads that part of the service's public
 * fields. The settings screen is told apart by its own request code, UPDATE_SETTINGS. scanService
 * stays null until onServiceConnected, which pushes the stored preferences to the service and
 * fills the open-AP list. The menu and the long-press handler then act on the service's open list
 * and redraw it with showOpenList.
 */
package com.solvovan.wifi.wifichecker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * Starts ScanService, binds to it and shows what it reports through the pending result: the last
 * scan, the open APs coloured by their check state, and the GPS position.
 */
public class MainActivity extends Activity {
    /**
     * Set only in onServiceConnected and reset to null on disconnect; HostedApp reads it directly
     * to reach the running service.
     */
    ScanService scanService;
    private TextView locationView;
    private ArrayAdapter<String> scanAdapter;
    /**
     * Holds WiFiAP objects rather than strings, so OpenListAdapter can colour each row from the
     * AP's check state.
     */
    private ArrayAdapter<WiFiAP> openAdapter;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            scanService = ((ScanService.LocalBinder) service).getService();
            // Settings are pushed before the list is drawn, so the service runs with the stored
            // preferences from the moment it is bound.
            applySettings();
            showOpenList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scanService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With false, defaults from R.xml.preferences are written only on first run, so the keys
        // applySettings reads exist before the settings screen is ever opened.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        locationView = findViewById(R.id.location);
        scanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.scan_list)).setAdapter(scanAdapter);
        openAdapter = new OpenListAdapter();
        ListView openList = findViewById(R.id.open_list);
        openList.setAdapter(openAdapter);
        // A long press deletes the AP from the list and the database.
        openList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter row is mapped back to its index in the service's list by BSSID, and
                // that index is deleted.
                WiFiAPOpenList wifiOpenList = scanService.wifiOpenList;
                // In MenuTest, with "Old" (time 1000) and "New" (time 2000) saved, pressing row 0
                // removes "New" and leaves one database row.
                wifiOpenList.delete(wifiOpenList.getPositionByBSSID(openAdapter.getItem(position).bssid));
                showOpenList();
                return true;
            }
        });

        // The service keeps scanning after this activity is gone; its notification brings it back.
        Intent intent = new Intent(this, ScanService.class);
        // Request code 0 marks every message the service sends back; the result code names the
        // update.
        intent.putExtra("pendingIntent", createPendingResult(0, new Intent(), 0));
        // Starting the service before binding keeps it running after unbindService in onDestroy,
        // so scanning outlives the activity.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the service is bound this is false, so the item offers to pause.
        boolean paused = scanService != null && !scanService.isScantask();
        menu.findItem(R.id.action_scan).setTitle(paused ? R.string.action_start_scan : R.string.action_pause_scan);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_scan:
                if (scanService.isScantask()) {
                    scanService.stopScan();
                } else {
                    scanService.startScan();
                }
                return true;
            case R.id.action_settings:
                // The request code, not the result code, identifies this screen on return, so
                // leaving with RESULT_CANCELED still reapplies the settings.
                startActivityForResult(new Intent(this, SettingsActivity.class), MyConstants.UPDATE_SETTINGS);
                return true;
            case R.id.action_clear_all:
                clear(MyConstants.CLEAR_ALL);
                return true;
            case R.id.action_clear_without_location:
                clear(MyConstants.CLEAR_WITHOUT_LOCATION);
                return true;
            case R.id.action_clear_without_ap_connection:
                clear(MyConstants.CLEAR_WITHOUT_AP_CONNECTION);
                return true;
            case R.id.action_clear_without_inet_connection:
                clear(MyConstants.CLEAR_WITHOUT_INET_CONNECTION);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The settings screen returns with UPDATE_SETTINGS as its request code; the service's messages
     * arrive as result codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before binding, or after disconnection, are dropped, including the
        // settings screen's.
        if (scanService == null) {
            return;
        }
        // Checked before the result-code switch, because the settings screen's result code carries
        // no update type.
        if (requestCode == MyConstants.UPDATE_SETTINGS) {
            applySettings();
            return;
        }
        switch (resultCode) {
            case MyConstants.UPDATE_SCAN_LIST:
                // The list is rebuilt from the service's latest scan; for example SSID "Cafe" at
                // -80 gives "Cafe  -80 dBm", the row HostedApp.scan waits for.
                scanAdapter.clear();
                for (ScanResult scanResult : scanService.wifiScanList) {
                    scanAdapter.add(scanResult.SSID + "  " + scanResult.level + " dBm");
                }
                break;
            case MyConstants.UPDATE_OPEN_LIST:
                showOpenList();
                break;
            case MyConstants.UPDATE_LOCATION:
                locationView.setText(place(scanService.gpsListener.getLatLng(), scanService.gpsListener.getAccuracy()));
                break;
        }
    }

    private void applySettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The interval is stored as a string, for example "1" in the tests, so scan_interval must
        // hold a decimal integer string for parseInt.
        scanService.setScanInterval(Integer.parseInt(settings.getString("scan_interval", null)));
        scanService.setNotifications(settings.getBoolean("sound", false),
                Uri.parse(settings.getString("ringtone", "")), settings.getBoolean("vibration", false));
        scanService.setRecheck(settings.getBoolean("recheck", false));
        scanService.setPingAddress(settings.getString("ping_address", null));
    }

    private void clear(int clearType) {
        scanService.wifiOpenList.clear(clearType);
        showOpenList();
    }

    private void showOpenList() {
        // The adapter is emptied and refilled from the service's list in that list's order, so
        // deletions and clears show at once.
        openAdapter.clear();
        openAdapter.addAll(scanService.wifiOpenList.getAll());
    }

    private static String place(LatLng location, float accuracy) {
        // For example 48.5, 2.25 with accuracy 8f gives "48.5, 2.25  ±8.0 m"; the float prints
        // with one decimal place.
        return location.latitude + ", " + location.longitude + "  ±" + accuracy + " m";
    }

    /**
     * One row an open AP: red when the connection failed, yellow when connected without internet,
     * green with internet, uncoloured while unchecked.
     */
    private class OpenListAdapter extends ArrayAdapter<WiFiAP> {
        OpenListAdapter() {
            // simple_list_item_1 is a single TextView, which is why getView can cast the row it
            // gets from super.
            super(MainActivity.this, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super recycles convertView and sets the item's toString text, which the next line
            // replaces.
            TextView row = (TextView) super.getView(position, convertView, parent);
            WiFiAP ap = getItem(position);
            row.setText(ap.ssid + "  " + ap.bssid + "  " + ap.level + " dBm\n" + place(ap.location, ap.accuracy));
            // Internet is tested first, so a row with internet is green whatever conn holds; a
            // connection without internet is yellow, CONN_DISABLE is red, and anything else is
            // transparent, which also clears the colour of a recycled row.
            if (ap.inet == MyConstants.INET_ENABLE) {
                row.setBackgroundColor(Color.parseColor(MyConstants.GREEN));
            } else if (ap.conn == MyConstants.CONN_ENABLE) {
                row.setBackgroundColor(Color.parseColor(MyConstants.YELLOW));
            } else if (ap.conn == MyConstants.CONN_DISABLE) {
                row.setBackgroundColor(Color.parseColor(MyConstants.RED));
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
            return row;
        }
    }
}
