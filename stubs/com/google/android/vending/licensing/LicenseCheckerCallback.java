/* Stand-in for Google Play's licence check: told when the licence server refuses. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void dontAllow();
}
