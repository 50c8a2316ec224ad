/*
 * Robolectric tests of the subscription path from the launcher activity, driven through Launcher
 * helpers and the ColourGate dialog. Every test starts with CommonHolder.spinned set and ends with
 * Launcher.closeAll. One test walks the join button to the price cards and the gate, one feeds a
 * purchase straight into the activity's purchase listener, and one clicks join on an activity
 * whose product details were never loaded.
 */
package com.zalvatra.common

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zalvatra.common.ui.dialogs.ConfirmActionDialog
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.player.subscription.MainActivity
import com.zalvatra.testing.ColourGate
import com.zalvatra.testing.Launcher
import com.zalvatra.testing.Launcher.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Subscription from the launcher: SubscriptionLayout, the colour gate, Play Billing (which leaves the user unpaid). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h450dp-land")
class SubscriptionTest {
    @Before
    fun introSeen() {
        // Runs before every test, so each launched activity already sees spinned set.
        CommonHolder.spinned = true
    }

    @After
    fun close() = Launcher.closeAll()

    @Test
    fun joinShowsThePricesAndOnlyTheNamedColourLaunchesBilling() {
        val main = Launcher.start()
        val join = main.findViewById<View>(R.id.join_us_btn)
        join.performClick()
        val subscription = main.findViewById<View>(R.id.subscription_main)
        assertEquals(View.VISIBLE, subscription.visibility)
        val perMonth = main.getString(R.string.price_month_clear)
        fun price(card: Int) = subscription.findViewById<View>(card).findViewById<TextView>(R.id.tv_price).text.toString()
        // In "4.99 $$perMonth" the first $ is literal, so the expected text is "4.99 $" followed
        // by the per-month string.
        assertEquals("4.99 $$perMonth", price(R.id.ph_month))
        assertEquals("5 $$perMonth", price(R.id.ph_annual))

        // Clicks the monthly card each time and returns the gate dialog's view; it is called again
        // because each answer dismisses the dialog.
        fun gate(): View {
            subscription.findViewById<View>(R.id.ph_month).performClick()
            idle()
            return (main.supportFragmentManager.findFragmentByTag(ConfirmActionDialog.TAG) as DialogFragment).requireView()
        }
        // The second button is the wrong colour: the dialog closes and the subscription panel
        // stays open.
        ColourGate.buttons(gate()).second.performClick()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag(ConfirmActionDialog.TAG))
        assertEquals(View.VISIBLE, subscription.visibility)

        // The first button is the named colour: the dialog closes and the panel hides, yet the
        // user stays unsubscribed and the join button remains.
        ColourGate.buttons(gate()).first.performClick()
        idle(100)
        assertNull(main.supportFragmentManager.findFragmentByTag(ConfirmActionDialog.TAG))
        assertEquals(View.GONE, subscription.visibility)
        assertFalse(UserPreferences.isSubscribed(main))
        assertEquals(View.VISIBLE, join.visibility)
    }

    @Test
    fun aPaidPurchaseSubscribesForItsPeriod() {
        val main = Launcher.start()
        // Reads the private listener by reflection so a purchase can be delivered without the
        // billing client.
        val listener = BaseFullScreenActivity::class.java.getDeclaredField("purchasesUpdatedListener")
            .apply { isAccessible = true }.get(main) as PurchasesUpdatedListener
        // A fixed purchase time makes the end date exact.
        val time = 1_700_000_000_000L
        val purchase = Purchase("""{"productIds":["com.zalvatra.player.subscription.monthlysub"],"purchaseTime":$time,
            "purchaseToken":"token","purchaseState":1,"acknowledged":false}""", "signature")
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            listOf(purchase))
        idle()

        assertTrue(UserPreferences.isSubscribed(main))
        // The multiplication turns long only at 1000L, after 31 * 24 * 3600 = 2,678,400 fits in an
        // int; the end date is 1,700,000,000,000 + 2,678,400,000 = 1,702,678,400,000.
        assertEquals(time + 31 * 24 * 3600 * 1000L, UserPreferences.getSubscriptionEndDate(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.join_us_btn).visibility)
    }

    @Test
    fun withoutProductDetailsJoinShowsPlayError() {
        // Only create() runs here, not Launcher.start(); the test relies on this leaving no
        // product details loaded when join is clicked.
        val main = Launcher.track(Robolectric.buildActivity(MainActivity::class.java)).create().get()
        main.findViewById<View>(R.id.join_us_btn).performClick()

        assertEquals(main.getString(R.string.play_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.findViewById<View>(R.id.subscription_main).visibility)
    }
}
