package com.zalvatra.testing

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.billing.BillingHolder
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Makes the user a subscriber the way Play Billing would: once the billing stand-in's own (unpaid)
 * answers are in, a purchased monthly subscription is handed to the activity's own
 * PurchasesUpdatedListener.
 */
fun buySubscription(activity: BaseFullScreenActivity) {
    shadowOf(Looper.getMainLooper()).idle()
    val listener = BaseFullScreenActivity::class.java.getDeclaredField("purchasesUpdatedListener")
        .apply { isAccessible = true }.get(activity) as PurchasesUpdatedListener
    val json = JSONObject().put("productIds", JSONArray().put(BillingHolder.SKU_MONTHLY))
        .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "token")
        .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("acknowledged", true)
    listener.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
        listOf(Purchase(json.toString(), "signature")))
}
