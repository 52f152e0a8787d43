/*
 * Stand-in for the Google Analytics exception parser: describes the root cause by its class, the
 * frame it was thrown at, and the thread ("Type (@Class:method:line) {thread}").
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    /** The frames are not filtered by package, so neither argument is kept. */
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace.length > 0) {
            description.append(" (@").append(trace[0].getClassName()).append(':')
                    .append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
        }
        return description.append(" {").append(threadName).append('}').toString();
    }
}
