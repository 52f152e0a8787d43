/*
 * Stand-in for Google Analytics hit builders: each build() gives the hit's fields, keyed as in the
 * Measurement Protocol ("&t" hit type, "&ec" event category...).
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Unlike the Google Analytics class, where set is public and the campaign, custom dimension,
     * custom metric, product and non-interaction setters belong to this base builder for every hit
     * type, this stub keeps set package-private and gives those setters only to some subclasses.
     */
    public static class HitBuilder {
        final Map<String, String> fields = new LinkedHashMap<>();

        HitBuilder(String hitType) {
            fields.put("&t", hitType);
        }

        void set(String key, String value) {
            fields.put(key, value);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        private static final String[][] CAMPAIGN = {
            {"utm_campaign", "&cn"}, {"utm_source", "&cs"}, {"utm_medium", "&cm"},
            {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"gclid", "&gclid"}};

        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder setCampaignParamsFromUrl(String url) {
            Uri uri = Uri.parse(url);
            for (String[] param : CAMPAIGN) {
                String value = uri.getQueryParameter(param[0]);
                if (value != null) {
                    set(param[1], value);
                }
            }
            return this;
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            set("&cd" + index, dimension);
            return this;
        }

        public ScreenViewBuilder setCustomMetric(int index, float metric) {
            set("&cm" + index, String.valueOf(metric));
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder {

        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            set("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            set("&exf", fatal ? "1" : "0");
            return this;
        }
    }

    public static class EventBuilder extends HitBuilder {
        private int products;

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            set("&ev", String.valueOf(value));
            return this;
        }

        public EventBuilder setNonInteraction(boolean nonInteraction) {
            set("&ni", nonInteraction ? "1" : "0");
            return this;
        }

        public EventBuilder addProduct(Product product) {
            products++;
            fields.putAll(product.build("&pr" + products));
            return this;
        }

        public EventBuilder setProductAction(ProductAction action) {
            fields.putAll(action.build());
            return this;
        }
    }

    public static class SocialBuilder extends HitBuilder {

        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            set("&sn", network);
            return this;
        }

        public SocialBuilder setAction(String action) {
            set("&sa", action);
            return this;
        }

        public SocialBuilder setTarget(String target) {
            set("&st", target);
            return this;
        }
    }

    public static class TimingBuilder extends HitBuilder {

        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            set("&utc", category);
            return this;
        }

        public TimingBuilder setValue(long milliseconds) {
            set("&utt", String.valueOf(milliseconds));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            set("&utv", variable);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            set("&utl", label);
            return this;
        }
    }
}
