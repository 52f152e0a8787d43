/* Stand-in for the Tasks API: called on the main looper once a Task completes. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
