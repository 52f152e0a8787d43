/*
 * Stand-in for Play Billing's PurchasesResponseListener (com.android.billingclient.api), answered with the owned purchases of a type.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list);
}
