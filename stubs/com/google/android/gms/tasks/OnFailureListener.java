/* Stand-in for the Tasks API: called on the main looper with a failed Task's exception. */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
