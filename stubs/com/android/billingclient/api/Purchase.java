/*
 * Stand-in for Play Billing's Purchase (com.android.billingclient.api), one purchase the store holds, with a new UUID token.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final int purchaseState;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String productId, int purchaseState, String obfuscatedProfileId) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedProfileId);
    }

    String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", productId).put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Not a real signature: a hash of the original JSON, so that it follows from the purchase. */
    public String getSignature() {
        return Integer.toHexString(getOriginalJson().hashCode());
    }
}
