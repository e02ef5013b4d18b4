/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common), which
 * no package registry serves in a form usable here. Only the members the app calls. Play services
 * are always reported available (SUCCESS), since the stand-ins in this package do their work.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error here can be resolved by the user. */
    public boolean isUserResolvableError(int errorCode) {
        // Play services answer true for codes the user can resolve, such as SERVICE_MISSING or
        // SERVICE_VERSION_UPDATE_REQUIRED, by installing or updating the app; here every code
        // gives false.
        return false;
    }

    /** A plain dialog naming the error; unused while availability is always SUCCESS. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
