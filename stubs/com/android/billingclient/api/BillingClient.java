/*
 * Stand-in for Play Billing's BillingClient: the calls PluginWallet makes, answered from the
 * PlayStore stand-in. Every listener answer is posted on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build() accepts a missing listener here; Play Billing's build() throws when none was
         * set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * Setup always ends OK and onBillingServiceDisconnected is never called, unlike Play Billing,
     * whose connection can fail or drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        PlayStore.record("startConnection");
        PlayStore.answer(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        if (FeatureType.PRODUCT_DETAILS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        // Every feature but PRODUCT_DETAILS, subscriptions included, is reported unsupported here,
        // whatever the device's Play Store offers.
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            asked.add(product.getProductId());
            if (product.getProductType().equals(PlayStore.typeOf(product.getProductId()))) {
                details.add(new ProductDetails(product.getProductId(), product.getProductType(), PlayStore.priceOf(product.getProductId())));
            }
        }
        PlayStore.record("queryProductDetails " + String.join(",", asked));
        PlayStore.answer(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (params.getType().equals(PlayStore.typeOf(sku))) {
                details.add(new SkuDetails(sku, PlayStore.priceOf(sku)));
            }
        }
        PlayStore.record("querySkuDetails " + params.getType() + " " + String.join(",", params.getSkusList()));
        PlayStore.answer(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        queryPurchasesAsync(params.getProductType(), purchasesListener);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        PlayStore.record("queryPurchases " + skuType);
        List<Purchase> purchases = PlayStore.ownedOfType(skuType);
        PlayStore.answer(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    /** Ends in onPurchasesUpdated: USER_CANCELED (unpaid) unless a test let the next flow go through. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.getProductId();
        PlayStore.record("launchBillingFlow " + productId + " " + params.getObfuscatedProfileId());
        // No purchase screen is shown, and an owned product not yet consumed is not refused with
        // ITEM_ALREADY_OWNED as Play Billing does; PlayStore.pay alone decides.
        Purchase purchase = PlayStore.pay(productId, params.getObfuscatedProfileId());
        if (purchase == null) {
            PlayStore.answer(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null));
        } else {
            PlayStore.answer(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        PlayStore.record("consume " + token);
        BillingResult result = PlayStore.consume(token)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned: " + token);
        PlayStore.answer(() -> consumeListener.onConsumeResponse(result, token));
    }
}
