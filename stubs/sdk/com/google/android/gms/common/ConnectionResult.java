/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no
 * package registry serves in a form usable here. Only the member the app reads.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    /**
     * Play services' ConnectionResult has a public constructor that takes a status code; this one
     * cannot be made at all, so only SUCCESS can be read.
     */
    private ConnectionResult() {
    }
}
