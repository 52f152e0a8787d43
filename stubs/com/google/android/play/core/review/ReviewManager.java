/*
 * Stand-in for Play in-app review. A review flow can be requested only when the Play Store app
 * (com.android.vending) is installed; otherwise the request fails with PLAY_STORE_NOT_FOUND (-1).
 * Launched flows are kept, so a caller can see them, and end at once.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class ReviewManager {
    public static final int PLAY_STORE_NOT_FOUND = -1;
    private static final List<ReviewInfo> launched = new ArrayList<>();
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public static List<ReviewInfo> getLaunchedFlows() {
        return launched;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            source.setResult(new ReviewInfo());
        } catch (PackageManager.NameNotFoundException e) {
            source.setException(new ReviewException(PLAY_STORE_NOT_FOUND));
        }
        return source.getTask();
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launched.add(reviewInfo);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
