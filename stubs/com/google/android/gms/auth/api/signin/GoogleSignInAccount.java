/*
 * Stand-in for Google Sign-In: the signed-in account. The sign-in screen (played by the host)
 * carries the account in its result Intent as the extras EXTRA_ID ("googleSignInAccount.id") and
 * EXTRA_DISPLAY_NAME ("googleSignInAccount.displayName"); a result without EXTRA_ID carries none.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    public static final String EXTRA_ID = "googleSignInAccount.id";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";

    private final String id;
    private final String displayName;

    private GoogleSignInAccount(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** The account a sign-in result carries, or null. */
    static GoogleSignInAccount fromResult(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return null;
        }
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME));
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
