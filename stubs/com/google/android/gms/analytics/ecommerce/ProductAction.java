/*
 * Stand-in for a Google Analytics enhanced-ecommerce product action: the action ("&pa") and its
 * transaction id ("&ti").
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";
    private final Map<String, String> fields = new LinkedHashMap<>();

    public ProductAction(String action) {
        fields.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        fields.put("&ti", transactionId);
        return this;
    }

    /** The action's hit fields. */
    public Map<String, String> build() {
        return new LinkedHashMap<>(fields);
    }
}
