/*
 * Stand-in for the result of FirebaseInstallations.getToken: the plugin only checks that the task
 * succeeded, so it holds nothing.
 */
package com.google.firebase.installations;

public class InstallationTokenResult {
}
