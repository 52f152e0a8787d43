/*
 * Stand-in for the Google Analytics uncaught-exception reporter: sends a fatal exception hit, then
 * hands the exception to the handler it was put in front of.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler previous;
    private final Context context;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.previous = previous;
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(new StandardExceptionParser(context, null).getDescription(thread.getName(), e))
                .setFatal(true)
                .build());
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
