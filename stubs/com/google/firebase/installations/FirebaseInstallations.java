/*
 * Stand-in for Firebase Installations: the installation id is made locally with UUID, once per
 * app data.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

public class FirebaseInstallations {
    private final FirebaseApp app;

    private FirebaseInstallations(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance());
    }

    public Task<String> getId() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(app.localId("installation_id"));
        return source.getTask();
    }

    /**
     * forceRefresh is ignored here, unlike the real API, where true fetches a new token.
     */
    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        TaskCompletionSource<InstallationTokenResult> source = new TaskCompletionSource<>();
        source.setResult(new InstallationTokenResult());
        return source.getTask();
    }
}
