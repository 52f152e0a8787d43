/*
 * Stand-in for Google Play's licence server, which always refuses: no key is made and none can be
 * passed. The package names it was asked about are kept in order in getCheckedPackages().
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseChecker {
    private static final List<String> checkedPackages =
            Collections.synchronizedList(new ArrayList<String>());

    private final Context context;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    public static List<String> getCheckedPackages() {
        return new ArrayList<>(checkedPackages);
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        checkedPackages.add(context.getPackageName());
        callback.dontAllow();
    }
}
