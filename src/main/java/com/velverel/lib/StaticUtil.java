/*
 * Helpers shared by the activity, the image picker and the plugins: device ids, runtime
 * permissions with a callback, and small text files in the app's private files.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds device ids, runtime permissions and small text files. getDeviceId reads Android's id, and
 * getUUID keeps its own random id in the "device_uuid" preferences. requestPermission answers at
 * once when every permission is already held. Otherwise it parks the callback under its request
 * code and asks Android on the UI thread. The activity has to pass Android's answer to
 * onRequestPermissionsResult, which takes the callback out and tells it success or failure. The
 * file helpers read and write UTF-8 text under getFilesDir with no error reaching the caller.
 */
public class StaticUtil {

    public interface ZbPermissionCallback {
        void permissionSuccess(int requestCode);

        void permissionFail(int requestCode);
    }

    /**
     * Callbacks waiting for Android's answer, by request code.
     */
    private static final Map<Integer, ZbPermissionCallback> pendingPermissions = new HashMap<>();

    /**
     * The id Android gives for this device, or null when there is none.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A random UUID made on first use and kept in the app's preferences.
     */
    public static synchronized String getUUID(Context context) {
        // The method is synchronized on the class, so two first calls at once can't each make and
        // store a different UUID.
        SharedPreferences preferences = context.getSharedPreferences("device_uuid", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned and the next
            // start reads the same value.
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static void requestPermission(final Activity activity, final String[] permissions,
                                         final int requestCode, ZbPermissionCallback callback) {
        boolean granted = true;
        // Each permission is checked without stopping early, and a single denied one sends the
        // request to Android. An empty array leaves granted true and calls success at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.permissionSuccess(requestCode);
            return;
        }
        synchronized (pendingPermissions) {
            // A second request with the same code before Android answers replaces the first
            // callback, which then never hears back.
            pendingPermissions.put(requestCode, callback);
        }
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so this
        // can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        });
    }

    /**
     * Android's answer to requestPermission, handed on by the activity.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZbPermissionCallback callback;
        synchronized (pendingPermissions) {
            // remove means each parked callback hears one answer. Codes this class didn't park
            // find null and are ignored.
            callback = pendingPermissions.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        // An empty result array, which Android gives when the request is cut short, counts as a
        // failure.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.permissionSuccess(requestCode);
        } else {
            callback.permissionFail(requestCode);
        }
    }

    /**
     * Gives the first matching index: {"a","b"} with "b" gives 1, and no match gives -1. Elements
     * are compared with equals, so a null element throws.
     */
    public static int indexOfObject(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The text of a file in the app's private files, or "" when it is missing.
     */
    public static String readFileData(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        // A missing file and an empty one both give "".
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            // Bytes are decoded only once all of them are read, so a multi-byte character split
            // across two 1024-byte chunks still decodes whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeFileData(Context context, String fileName, String data) {
        // MODE_PRIVATE replaces the old contents instead of appending. Errors are only printed, so
        // a failed write goes unseen by the caller.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
