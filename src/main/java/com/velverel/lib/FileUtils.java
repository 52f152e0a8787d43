/*
 * Where the image picker keeps camera shots and saved pictures, and how it hands files to other
 * apps: content Uris through androidx.core's FileProvider (declared in the manifest).
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.welnovio.heroes.BuildConfig;

import java.io.File;

public class FileUtils {
    private static File fileDir;

    /**
     * Makes the app's own folder under the public Pictures folder.
     */
    public static void init() {
        fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                BuildConfig.APPLICATION_ID);
        fileDir.mkdirs();
    }

    public static String getFileDir() {
        return fileDir.getAbsolutePath();
    }

    public static void startActionCapture(Activity activity, File out, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(activity, out));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
