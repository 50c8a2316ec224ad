/*
 * Hooks for button visibility, premium purchase and status, and back navigation.
 */
package com.zalvatra.shapes.common

interface AndroidBridge {
    fun showBtns(show: Boolean)
    fun onBuyPremium()
    fun onBack()
    val isPremium: Boolean
}
