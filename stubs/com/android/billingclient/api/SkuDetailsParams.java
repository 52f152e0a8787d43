/*
 * Stand-in for Play Billing's SkuDetailsParams (com.android.billingclient.api), the type and ids of a SKU details query.
 */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final String type;
    private final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    String getType() {
        return type;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private List<String> skusList;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        /**
         * A missing type or list is accepted here; Play Billing's build() throws without them.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
