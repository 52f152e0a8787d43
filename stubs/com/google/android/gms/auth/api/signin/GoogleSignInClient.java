/*
 * Stand-in for Google Sign-In's client: the Intent of Google's sign-in screen (answered by the
 * host), and sign-out and revoke, which Google's server would receive; they are kept in order in
 * getRequests().
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";

    private static final List<String> requests =
            Collections.synchronizedList(new ArrayList<String>());

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** What was sent to Google's server, in order: "signOut" or "revokeAccess". */
    public static List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .setPackage("com.google.android.gms")
                .putExtra(EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    public Task<Void> signOut() {
        return send("signOut");
    }

    public Task<Void> revokeAccess() {
        return send("revokeAccess");
    }

    private Task<Void> send(String request) {
        requests.add(request);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
