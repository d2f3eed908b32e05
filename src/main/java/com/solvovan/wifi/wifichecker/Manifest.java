/*
 * Holds the maps receive permission name as a constant.
 */
package com.solvovan.wifi.wifichecker;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.solvovan.wifi.wifichecker.permission.MAPS_RECEIVE";
    }
}
