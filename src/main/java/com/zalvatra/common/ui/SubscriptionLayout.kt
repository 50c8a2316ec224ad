/*
 * Subscription paywall overlay that inflates subscription_layout, wires its buttons, and places
 * its children in absolute pixels from the screen size during construction. Tapping either price
 * card posts a BuySubscriptionEvent carrying a product id and this view on the default EventBus.
 * updateDetails later fills the monthly and annual cards from billing ProductDetails, matched by
 * the same product ids the click handlers send. The close button calls the optional CloseListener
 * registered through addCloseListener and then hides the whole layout.
 */
package com.zalvatra.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.widget.TextViewCompat
import com.android.billingclient.api.ProductDetails
import com.zalvatra.common.R
import com.zalvatra.common.event.BuySubscriptionEvent
import com.zalvatra.common.utils.LocaleUtils
import java.text.DecimalFormat
import org.greenrobot.eventbus.EventBus

class SubscriptionLayout(context: Context, attributes: AttributeSet) :
    RelativeLayout(context, attributes) {
    /**
     * Holds the last list passed to updateDetails; it is public, so callers can also set it
     * directly.
     */
    var productDetails: List<ProductDetails>? = null
    private var closeListener: CloseListener? = null
    /**
     * Height-to-width ratio of each price card: a 400 px wide card is 500 px tall.
     */
    private val cardRatio = 1.25
    /**
     * Width-to-height ratio of the title image: a 1000 px wide title is drawn about 125 px tall.
     */
    private val titleRatio = 7.95
    private val subsRatio = 20.27

    init {
        inflate(context, R.layout.subscription_layout, this)
        // The listener is notified before the layout sets itself to GONE; with no listener
        // registered, only the hiding happens.
        findViewById<ImageView>(R.id.btn_esc).setOnClickListener { view: View ->
            closeListener?.onClose()
            this.visibility = View.GONE
        }

        // This id string must match the monthly case in updateDetails, or the card's text and its
        // purchase would refer to different products.
        findViewById<PriceHolder>(R.id.ph_month).setOnClickListener { view ->
            EventBus.getDefault().post(
                BuySubscriptionEvent(
                    "com.zalvatra.player.subscription.monthlysub",
                    this
                )
            )
        }
        findViewById<PriceHolder>(R.id.ph_annual).setOnClickListener { view ->
            EventBus.getDefault().post(
                BuySubscriptionEvent(
                    "com.zalvatra.player.subscription.annualsub",
                    this
                )
            )
        }

        // bestValue is placed partly over the annual card's left edge in adjustLayout, so it must
        // draw above that card.
        findViewById<ImageView>(R.id.bestValue).bringToFront()

        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            findViewById<TextView>(R.id.subs_text),
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
        // Positions come from display metrics read at construction; adjustLayout is public, so a
        // later size change needs another call.
        adjustLayout()
    }

    fun updateDetails(productDetails: List<ProductDetails>) {
        this.productDetails = productDetails
        // An empty list only shows the connectivity toast and leaves both cards' text unchanged.
        if (productDetails.isEmpty()) {
            Toast.makeText(
                context,
                context.resources.getText(R.string.verify_internet),
                Toast.LENGTH_LONG
            ).show()
        } else {
            for (productDetail in productDetails) {
                // The currency code comes from the first pricing phase of the first offer, falling
                // back to "USD" when any step is null.
                val currency = LocaleUtils.getCurrencySymbol(
                    productDetail.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceCurrencyCode
                        ?: "USD"
                )
                // Fallback amounts used when the product carries no pricing phase; an unrecognised
                // product id gets the monthly fallback.
                val valueByDefault = when (productDetail.productId) {
                    "com.zalvatra.player.subscription.monthlysub" -> {
                        109.99F
                    }

                    "com.zalvatra.player.subscription.annualsub" -> {
                        809.99F
                    }

                    else -> {
                        109.99F
                    }
                }
                val priceAmountMicros =
                    productDetail.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.priceAmountMicros
                        ?: valueByDefault.toLong()
                // The store's own formatted price string; only the annual case uses it, for the
                // total line.
                val normalPriceStr =
                    productDetail.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()?.formattedPrice
                        ?: valueByDefault.toString()
                when (productDetail.productId) {
                    "com.zalvatra.player.subscription.monthlysub" -> {
                        val price: String
                        // A one-character symbol goes after the amount and anything longer goes
                        // before it. For example, 4 990 000 micros divided by 1 000 000 prints
                        // "4.99", and 5 000 000 micros prints "5.0".
                        if (currency.length == 1)
                            price = (priceAmountMicros.toDouble() / 1000000).toString() + " " +
                                    currency + context.resources.getString(R.string.price_month_clear)
                        else
                            price = currency + " " + (priceAmountMicros.toDouble() / 1000000).toString() +
                                    context.resources.getString(R.string.price_month_clear)

                        findViewById<PriceHolder>(R.id.ph_month).findViewById<TextView>(R.id.tv_price).text =
                            price
                        findViewById<PriceHolder>(R.id.ph_month).findViewById<TextView>(R.id.tv_period_billed)
                            .text = context.resources.getString(R.string.monthly_billed)
                    }

                    "com.zalvatra.player.subscription.annualsub" -> {
                        // Monthly equivalent of the annual price, with at most two decimals and no
                        // trailing zeros: 59 990 000 micros gives 59.99 / 12 = 4.9991…, which
                        // formats as "5". The decimal separator follows the default locale.
                        val priceMonth = DecimalFormat("#.##").format(
                            (priceAmountMicros.toDouble() / 1000000) / 12
                        )
                        if (currency.length == 1)
                            findViewById<PriceHolder>(R.id.ph_annual).findViewById<TextView>(R.id.tv_price).text =
                                priceMonth.toString() + " " + currency +
                                        context.resources.getString(R.string.price_month_clear)
                        else
                            findViewById<PriceHolder>(R.id.ph_annual).findViewById<TextView>(R.id.tv_price).text =
                                currency + " " + priceMonth.toString() +
                                        context.resources.getString(R.string.price_month_clear)
                        // Only the annual card gets the trial image, the blue top and the total
                        // line; the monthly card keeps its layout defaults for these.
                        findViewById<PriceHolder>(R.id.ph_annual).findViewById<ImageView>(R.id.tv_trial).setImageResource(
                            R.drawable.seven_days
                        )
                        findViewById<PriceHolder>(R.id.ph_annual).findViewById<CardView>(R.id.cvTop)
                            .setCardBackgroundColor(context.resources.getColor(R.color.colorBlue))
                        findViewById<PriceHolder>(R.id.ph_annual).findViewById<TextView>(R.id.tv_period_billed).text =
                            context.resources.getString(R.string.annual_billed)
                        findViewById<PriceHolder>(R.id.ph_annual).findViewById<TextView>(R.id.tv_period_total).text =
                            context.resources.getString(R.string.annual_total, normalPriceStr)
                    }
                }
            }
        }
    }

    /**
     * Worked on a 1600×900 screen: each card is 400×500, both sit at y 200, the monthly card at x
     * 300 and the annual card at x 900, so together they span 300 to 1300 around the centre at
     * 800.
     */
    fun adjustLayout() {
        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        val widthCard = screenWidth / 4
        val heightCard = widthCard * cardRatio
        val layoutCard = LayoutParams(widthCard, heightCard.toInt())
        findViewById<PriceHolder>(R.id.ph_month).layoutParams = layoutCard
        findViewById<PriceHolder>(R.id.ph_annual).layoutParams = layoutCard
        findViewById<PriceHolder>(R.id.ph_month).y = (screenHeight / 2 - heightCard / 2).toFloat()
        findViewById<PriceHolder>(R.id.ph_annual).y = (screenHeight / 2 - heightCard / 2).toFloat()
        findViewById<PriceHolder>(R.id.ph_month).x = (screenWidth / 2 - (widthCard * cardRatio)).toFloat()
        findViewById<PriceHolder>(R.id.ph_annual).x =
            (findViewById<PriceHolder>(R.id.ph_month).x + (widthCard * 1.5F))

        // The title is 2 × 1.25 card widths wide (1000 px) and 1000 / 7.95 ≈ 125 px tall. It is
        // centred horizontally at x 300 and vertically within the upper quarter of the space left
        // by the cards: 400 / 4 − 62.9 ≈ 37.
        val layoutBar =
            LayoutParams((widthCard * (2 * cardRatio)).toInt(), ((widthCard * (2 * cardRatio)) / titleRatio).toInt())
        findViewById<ImageView>(R.id.title).layoutParams = layoutBar
        findViewById<ImageView>(R.id.title).x = (screenWidth / 2 - (((widthCard * (2 * cardRatio)) / 2).toInt())).toFloat()
        findViewById<ImageView>(R.id.title).y = ((screenHeight - heightCard) / 4 - ((widthCard * (2 * cardRatio)) / titleRatio / 2)).toFloat()

        // The subscription banner spans both price cards
        val widthSubs = widthCard * 1.5F
        // The banner is 1.5 card widths (600 px) wide and 600 / 20.27 → 29 px tall, centred at x
        // 500. It is narrower than the 1000 px the two cards cover.
        val layoutSubsText = LayoutParams(widthSubs.toInt(), (widthSubs / subsRatio).toInt())

        findViewById<ImageView>(R.id.subs).layoutParams = layoutSubsText
        findViewById<ImageView>(R.id.subs).x =
            screenWidth / 2 - widthSubs / 2
        // On the example screen this is 500 + (900 − 500) / 4 × 2.85 = 785.
        findViewById<ImageView>(R.id.subs).y =
            ((heightCard + ((screenHeight - heightCard) / 4 * (2.85)))).toFloat()

        // The text starts at 95% of the screen height (855 px), below most of the visible area,
        // and runs half a screen tall. It ends at 1305 px, inside the 1440 px root set below.
        findViewById<TextView>(R.id.subs_text).layoutParams =
            LayoutParams(widthSubs.toInt(), screenHeight / 2)
        findViewById<TextView>(R.id.subs_text).y =
            screenHeight * 0.95F
        findViewById<TextView>(R.id.subs_text).x = findViewById<ImageView>(R.id.subs).x

        // The badge is 160×80 px for a 400 px card. It sits 0.3 card widths left of the annual
        // card (x 780) and 0.65 card heights down (y 525), so it straddles that card's left edge.
        findViewById<ImageView>(R.id.bestValue).layoutParams =
            LayoutParams((widthCard / 2.5F).toInt(), widthCard / 5)

        findViewById<ImageView>(R.id.bestValue).x =
            (findViewById<PriceHolder>(R.id.ph_annual).x - (widthCard * 0.3)).toFloat()
        findViewById<ImageView>(R.id.bestValue).y =
            (findViewById<PriceHolder>(R.id.ph_annual).y + (heightCard * 0.65)).toFloat()

        // The root is 1.6 screen heights tall, enough to contain the subs_text placed near and
        // past the bottom of the screen.
        findViewById<RelativeLayout>(R.id.rootSubscription).layoutParams =
            FrameLayout.LayoutParams(screenWidth, (screenHeight * 1.6).toInt())
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun addCloseListener(closeListener: CloseListener) {
        this.closeListener = closeListener
    }

    interface CloseListener {
        fun onClose()
    }
}
