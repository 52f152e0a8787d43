/*
 * Stand-in for Play Billing's SkuDetailsResponseListener (com.android.billingclient.api), answered with the SKU details the store holds.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list);
}
