/*
 * Shows the subscription layout full screen and finishes when that layout reports a close, through
 * onClose and then subscriptionClosed. Product details that reach the base activity are passed on
 * to the layout.
 */
package com.zalvatra.puzzle

import android.os.Bundle
import com.android.billingclient.api.ProductDetails
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.ui.SubscriptionLayout

class SubsActivity : BaseFullScreenActivity(), SubscriptionLayout.CloseListener {
    override fun onClose() {
        subscriptionClosed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subs_activity)
        findViewById<SubscriptionLayout>(R.id.subscription_puzzle).addCloseListener(this)
    }

    override fun updateProductDetails(details: List<ProductDetails>) {
        // The base activity handles the details first; the layout is then looked up again by id
        // and given the same list.
        super.updateProductDetails(details)
        findViewById<SubscriptionLayout>(R.id.subscription_puzzle).updateDetails(details)
    }

    override fun subscriptionClosed() {
        finish()
    }
}
