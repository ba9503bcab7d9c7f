// Stand-in for the Play billing library: the Play Store's billing service is not here.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

// A subscription with one offer of one pricing phase; no one-time offer.
public final class ProductDetails {
    private final String productId;
    private final PricingPhase phase;

    ProductDetails(String productId, String formattedPrice, long priceMicros, String currency) {
        this.productId = productId;
        this.phase = new PricingPhase(formattedPrice, priceMicros, currency);
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return Collections.singletonList(new SubscriptionOfferDetails(this));
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public static final class SubscriptionOfferDetails {
        private final ProductDetails product;

        SubscriptionOfferDetails(ProductDetails product) {
            this.product = product;
        }

        public String getOfferToken() {
            // A token made from the product id; the Play library hands out opaque tokens from the
            // store.
            return "offer-" + product.productId;
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(product.phase);
        }
    }

    public static final class PricingPhases {
        private final PricingPhase phase;

        PricingPhases(PricingPhase phase) {
            this.phase = phase;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return Collections.singletonList(phase);
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            // Always null here; the Play library's gives the formatted one-time price.
            return null;
        }
    }
}
