/* Stand-in for the APK expansion downloader's helpers: names and places of the OBB files. */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    /** "main.<version>.<package>.obb" or "patch.<version>.<package>.obb". */
    public static String getExpansionAPKFileName(Context context, boolean isMain, int version) {
        return (isMain ? "main." : "patch.") + version + "." + context.getPackageName() + ".obb";
    }

    /** The file's full path in the app's OBB folder. */
    public static String generateSaveFileName(Context context, String name) {
        return new File(context.getObbDir(), name).getPath();
    }

    /** True when the file is there with that size; one of another size is deleted when asked. */
    public static boolean doesFileExist(Context context, String name, long size,
                                        boolean deleteOnMismatch) {
        File file = new File(generateSaveFileName(context, name));
        if (file.exists()) {
            if (file.length() == size) {
                return true;
            }
            if (deleteOnMismatch) {
                file.delete();
            }
        }
        return false;
    }
}
