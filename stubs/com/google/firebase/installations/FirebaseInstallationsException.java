/*
 * Stand-in for the Firebase Installations failure type, which the plugin only tests a task's
 * exception against.
 */
package com.google.firebase.installations;

public class FirebaseInstallationsException extends Exception {
}
