/*
 * Lists the subscription product IDs, both current and older ones, and maps each ID to a billing
 * period length in milliseconds.
 */
package com.zalvatra.common.billing

object BillingHolder {
    const val SKU_MONTHLY_OLD = "com.zalvatra.player.subscription.monthly"
    const val SKU_MONTHLY = "com.zalvatra.player.subscription.monthlysub"
    const val SKU_ANNUAL_OLD = "com.zalvatra.player.subscription.annualnew"
    const val SKU_ANNUAL = "com.zalvatra.player.subscription.annualsub"
    const val DAY = 24 * 60 * 60 * 1000L
    val skus = listOf(SKU_MONTHLY, SKU_ANNUAL, SKU_MONTHLY_OLD, SKU_ANNUAL_OLD)

    /**
     * Monthly IDs give 31 days (2,678,400,000 ms), and any other string, including an unknown ID,
     * gives 366 days.
     */
    fun getPeriod(skuId: String): Long = when(skuId){
        SKU_MONTHLY, SKU_MONTHLY_OLD -> 31 * DAY
        else -> 366 * DAY
    }
}
