/*
 * Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient.api), told when the PlayStore stand-in's connection is set up.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
