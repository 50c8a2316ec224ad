/*
 * Carries a subscription ID, which may be null, together with a SubscriptionLayout.
 */
package com.zalvatra.common.event

import com.zalvatra.common.ui.SubscriptionLayout

class BuySubscriptionEvent(var id: String?, val subscriptionLayout: SubscriptionLayout)
