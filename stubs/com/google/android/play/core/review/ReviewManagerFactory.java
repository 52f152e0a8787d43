/* Stand-in for Play in-app review (the Play Store can't be had here): makes the ReviewManager. */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }
}
