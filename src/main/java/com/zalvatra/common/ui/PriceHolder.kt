/*
 * Card view that inflates the price_holder layout into itself and turns on uniform auto-sizing for
 * its price, billing-period and total text views.
 */
package com.zalvatra.common.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.zalvatra.common.R

class PriceHolder(context: Context, attributes: AttributeSet) :
    RelativeLayout(context, attributes) {
    /**
     * Inflation must come first, because the lookups in autosize only find the three text views
     * once price_holder's children are attached.
     */
    init {
        inflate(context, R.layout.price_holder, this)
        autosize()
    }

    fun autosize() {
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            findViewById<TextView>(R.id.tv_price),
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            findViewById<TextView>(R.id.tv_period_billed),
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            findViewById<TextView>(R.id.tv_period_total),
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
    }
}
