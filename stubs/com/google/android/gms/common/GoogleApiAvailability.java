/*
 * Stand-in for Google Play services' availability check: answers from whether the package
 * com.google.android.gms is installed, and offers its store page as the fix.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** Its positive button opens Google Play services' store page for a result with requestCode. */
    public AlertDialog getErrorDialog(final Activity activity, int errorCode,
                                      final int requestCode) {
        final Intent fix = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + GMS_PACKAGE));
        return new AlertDialog.Builder(activity)
                .setMessage("This app needs Google Play services (error " + errorCode + ").")
                .setPositiveButton("Get Google Play services",
                        (dialog, which) -> activity.startActivityForResult(fix, requestCode))
                .create();
    }
}
