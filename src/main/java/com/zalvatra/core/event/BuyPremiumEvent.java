/*
 * Carries no data; its type alone signals the buy-premium request.
 */
package com.zalvatra.core.event;

public class BuyPremiumEvent {

    public BuyPremiumEvent() {
    }
}
