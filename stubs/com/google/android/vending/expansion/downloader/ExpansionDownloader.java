/*
 * Stand-in for the APK expansion downloader's service. The files come from Google Play behind its
 * licence check, whose stand-in always refuses, so a download always ends in
 * STATE_FAILED_UNLICENSED, posted to the client on the main looper.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;

public class ExpansionDownloader {
    public static void startDownload(Context context, final IDownloaderClient client) {
        final Handler main = new Handler(Looper.getMainLooper());
        new LicenseChecker(context).checkAccess(() -> main.post(
                () -> client.onDownloadStateChanged(IDownloaderClient.STATE_FAILED_UNLICENSED)));
    }
}
