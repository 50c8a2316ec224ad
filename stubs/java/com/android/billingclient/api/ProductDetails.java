// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails (the library is
// not served): a subscription with one offer of one pricing phase, read from
// billing-products.properties beside this class on the class path.
package com.android.billingclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Built from billing-products.properties on the class path rather than from the Play service, and
 * always as a subscription with one offer that holds one pricing phase.
 */
public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, SubscriptionOfferDetails offer) {
        this.productId = productId;
        this.subscriptionOfferDetails = Collections.singletonList(offer);
    }

    /** The product as the data file lists it, or null when the file does not list it. */
    static ProductDetails load(String productId) {
        Properties data = new Properties();
        try (InputStream in = ProductDetails.class.getResourceAsStream("billing-products.properties")) {
            if (in == null) return null;
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
        // A product counts as listed only when its priceAmountMicros key exists; its currency
        // code, formatted price and offer token are null when their keys are absent.
        String micros = data.getProperty(productId + ".priceAmountMicros");
        if (micros == null) return null;
        PricingPhase phase = new PricingPhase(data.getProperty(productId + ".priceCurrencyCode"),
                Long.parseLong(micros.trim()), data.getProperty(productId + ".formattedPrice"));
        return new ProductDetails(productId, new SubscriptionOfferDetails(
                data.getProperty(productId + ".offerToken"), new PricingPhases(Collections.singletonList(phase))));
    }

    public String getProductId() {
        return productId;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        private SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        private PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String priceCurrencyCode;
        private final long priceAmountMicros;
        private final String formattedPrice;

        private PricingPhase(String priceCurrencyCode, long priceAmountMicros, String formattedPrice) {
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
            this.formattedPrice = formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
