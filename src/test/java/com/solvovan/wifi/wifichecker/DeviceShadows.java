package com.solvovan.wifi.wifichecker;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-side shadows (robolectric.properties) for what a device running this targetSdk-22 app does
 * and Robolectric at SDK 35 does not: the GPS status listener, createPendingResult results
 * reaching onActivityResult, and enableNetwork disabling the other networks.
 */
public class DeviceShadows {

    /** The GPS receiver: keeps GpsStatus listeners until removed and fires status events at them. */
    @Implements(LocationManager.class)
    public static class GpsReceiver extends ShadowLocationManager {
        private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
        private GnssStatus satellites;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.add(listener);
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            return satellites == null ? ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty")
                    : ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
                            ClassParameter.from(GnssStatus.class, satellites), ClassParameter.from(int.class, 0));
        }

        /** Sets the satellites in view, the first used of them in the fix, and sends event. */
        public void fireGpsStatus(int event, int inView, int used) {
            GnssStatus.Builder builder = new GnssStatus.Builder();
            for (int i = 0; i < inView; i++) {
                builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < used, false, 0f, false, 0f);
            }
            satellites = builder.build();
            for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
                listener.onGpsStatusChanged(event);
            }
        }
    }

    /** createPendingResult makes a PendingIntent that remembers its activity and request code. */
    @Implements(Activity.class)
    public static class ResultActivity extends ShadowActivity {
        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            Intent unique = new Intent(data).setIdentifier("result:" + System.identityHashCode(realActivity));
            PendingIntent result = PendingIntent.getActivity(realActivity, requestCode, unique, flags);
            ResultPendingIntent shadow = Shadow.extract(result);
            shadow.activity = realActivity;
            shadow.requestCode = requestCode;
            return result;
        }
    }

    /** send on such a PendingIntent posts onActivityResult to the main thread, from any thread. */
    @Implements(PendingIntent.class)
    public static class ResultPendingIntent extends ShadowPendingIntent {
        private Activity activity;
        private int requestCode;

        @Implementation
        protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
            if (activity == null) {
                super.send(context, code, intent);
                return;
            }
            ShadowActivity target = Shadow.extract(activity);
            new Handler(Looper.getMainLooper()).post(() -> target.callOnActivityResult(requestCode, code, intent));
        }
    }

    /** enableNetwork with disableOthers disables every other saved network, as on a device. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        @Implementation
        protected boolean enableNetwork(int netId, boolean disableOthers) {
            for (WifiConfiguration other : getConfiguredNetworks()) {
                if (disableOthers && other.networkId != netId) {
                    disableNetwork(other.networkId);
                }
            }
            return super.enableNetwork(netId, disableOthers);
        }
    }
}
