/*
 * The app's Application. It holds the one Google Analytics Tracker of the app, made on first use
 * from the ga_tracking_id resource.
 */
package com.velverel.game;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welnovio.heroes.R;

public class MultiLinkedApplication extends Application {

    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
