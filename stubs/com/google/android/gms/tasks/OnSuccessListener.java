/* Stand-in for the Tasks API: called on the main looper with a successful Task's result. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
