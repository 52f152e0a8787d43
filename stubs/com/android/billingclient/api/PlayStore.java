/*
 * Stand-in for the Play Store side of Play Billing (used by the BillingClient stand-in): a
 * catalogue of products and the purchases owned. Whoever plays the store (a test, the start) fills
 * the catalogue. A billing flow ends unpaid unless a test has called approveNextPurchase or
 * leaveNextPurchasePending for the next one. What the app asked of the store is kept in order.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {
    private static final Map<String, String> types = new HashMap<>();
    private static final Map<String, String> prices = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<String> requests = new ArrayList<>();
    // The state of the purchase the next flow makes; 0 while the next flow ends unpaid.
    private static int nextPurchaseState = 0;

    private PlayStore() {
    }

    public static synchronized void addProduct(String id, String type, String price) {
        types.put(id, type);
        prices.put(id, price);
    }

    public static synchronized void approveNextPurchase() {
        nextPurchaseState = Purchase.PurchaseState.PURCHASED;
    }

    public static synchronized void leaveNextPurchasePending() {
        nextPurchaseState = Purchase.PurchaseState.PENDING;
    }

    /** Places an owned purchase of a catalogue product, as one made earlier and not consumed. */
    public static synchronized Purchase addOwnedPurchase(String productId, int purchaseState, String obfuscatedProfileId) {
        Purchase purchase = new Purchase(productId, purchaseState, obfuscatedProfileId);
        owned.add(purchase);
        return purchase;
    }

    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<>(owned);
    }

    /** What the app asked of the store, in order, e.g. "launchBillingFlow gem1 {...}". */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public static synchronized void reset() {
        types.clear();
        prices.clear();
        owned.clear();
        requests.clear();
        nextPurchaseState = 0;
    }

    static synchronized void record(String request) {
        requests.add(request);
    }

    static synchronized String typeOf(String id) {
        return types.get(id);
    }

    static synchronized String priceOf(String id) {
        return prices.get(id);
    }

    static synchronized List<Purchase> ownedOfType(String type) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (type.equals(types.get(purchase.getProductId()))) {
                result.add(purchase);
            }
        }
        return result;
    }

    /** The purchase a flow for productId makes, or null when it ends unpaid. */
    static synchronized Purchase pay(String productId, String obfuscatedProfileId) {
        int state = nextPurchaseState;
        nextPurchaseState = 0;
        if (state == 0) return null;
        return addOwnedPurchase(productId, state, obfuscatedProfileId);
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
