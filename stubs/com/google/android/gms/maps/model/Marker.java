// Stand-in for the Google Maps map marker, which no registry here serves: WiFiAP only names the type.
package com.google.android.gms.maps.model;

public final class Marker {
}
