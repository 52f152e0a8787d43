/*
 * Stand-in for a Google Analytics enhanced-ecommerce product: its name and price, added to a hit
 * as "&prNnm" and "&prNpr".
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.LinkedHashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public Product setName(String name) {
        fields.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        fields.put("pr", String.valueOf(price));
        return this;
    }

    /** The product's hit fields, each key prefixed (for example "&pr1"). */
    public Map<String, String> build(String prefix) {
        Map<String, String> hit = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            hit.put(prefix + field.getKey(), field.getValue());
        }
        return hit;
    }
}
