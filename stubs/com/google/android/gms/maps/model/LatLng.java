// Stand-in for the Google Maps type of the same name, which no registry here serves: a position in
// degrees, as the app stores it.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
