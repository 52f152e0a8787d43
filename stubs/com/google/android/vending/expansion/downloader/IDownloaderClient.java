/* Stand-in for the APK expansion downloader: what it tells its client, on the main looper. */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    /** Every expansion file is downloaded (never sent here: the licence check always refuses). */
    int STATE_COMPLETED = 1;
    /** Google Play's licence check refused, so nothing was downloaded. */
    int STATE_FAILED_UNLICENSED = 2;

    void onDownloadStateChanged(int newState);
}
