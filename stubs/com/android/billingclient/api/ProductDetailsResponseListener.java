/*
 * Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient.api), answered with the product details the store holds.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list);
}
