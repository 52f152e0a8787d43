/*
 * Groups calls that exist only on newer Android versions so callers can keep them behind SDK_INT
 * checks; each method just forwards to the platform API.
 */
package com.velverel.lib;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

public final class ApiModelHelper {


    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void noop() {

    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        // Requires P; makeWindowFullScreen calls it only after its own version check.
        lp.layoutInDisplayCutoutMode = mode;
    }

}
