/*
 * Stand-in for Google Sign-In's entry point: makes the client and reads the account from the
 * sign-in screen's result (see GoogleSignInAccount for how the result carries it).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {
    /** Status code of a result that carries no signed-in account. */
    public static final int SIGN_IN_REQUIRED = 4;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = GoogleSignInAccount.fromResult(data);
        if (account != null) {
            source.setResult(account);
        } else {
            source.setException(
                    new ApiException(SIGN_IN_REQUIRED, "no account in the sign-in result"));
        }
        return source.getTask();
    }
}
