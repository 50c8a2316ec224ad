package com.zalvatra.testing

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zalvatra.common.BaseFullScreenActivity
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.billing.BillingHolder
import com.zalvatra.player.DataManager
import com.zalvatra.player.R
import com.zalvatra.player.philip.GameManager
import com.zalvatra.player.ui.PlayerActivity
import com.zalvatra.stubs.server.ContentServer
import org.greenrobot.eventbus.EventBus
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.BindException
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * The player's start for one test: the content server stand-in at the app's content_server_url,
 * the expansion file installed, and the app's singletons (EventBus, GameManager, DataManager), which
 * outlive Robolectric's application, started anew for this test's application as App starts them.
 * before() returns once the start's fetches are done. Robolectric's MediaPlayer plays any sound.
 */
class PlayerStart : ExternalResource() {
    lateinit var app: Application
    lateinit var server: ContentServer

    override fun before() {
        app = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        server = serve(app.getString(R.string.content_server_url))
        ExpansionFile.install(app)
        start()
    }

    override fun after() = server.stop()

    /** The server at url; while another test run on this machine holds the port, waits for it. */
    private fun serve(url: String): ContentServer {
        repeat(600) {
            try {
                return ContentServer.start(url)
            } catch (e: BindException) {
                Thread.sleep(200)
            }
        }
        throw AssertionError("port of $url held for 2 min")
    }

    /** The app's start again, then its fetches from the server. */
    fun start() {
        EventBus::class.java.field("defaultInstance").set(null, null)
        GameManager::class.java.field("instance").set(null, null)
        val manager = DataManager.getInstance(app)
        DataManager::class.java.field("mApplicationContext").set(manager, null)
        (DataManager::class.java.field("mDownloadClients").get(manager) as MutableList<*>).clear()
        (DataManager::class.java.field("mActiveTasks").get(manager) as MutableMap<*, *>).clear()
        val executor = DataManager.getInstance(app).videoServiceManager!!.let {
            it.javaClass.field("executor").get(it) as ThreadPoolExecutor
        }
        waitUntil { UserPreferences.getEpisodes(app).isNotEmpty() && executor.taskCount == executor.completedTaskCount }
    }

    private fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }
}

/** Runs the main looper, which other threads post to, until condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(5)
    }
    throw AssertionError("not reached in 10 s")
}

/** A finger's tap: DOWN, then UP if the view took the gesture; then 300 ms pass. */
fun tap(view: View) = longPress(view, 0, 300)

/** A finger held on the view for ms, then lifted; then after ms pass. */
fun longPress(view: View, ms: Long = 2000, after: Long = 0) {
    if (view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after))
}

/** PlayerActivity's card of the episode at position (0-based), scrolled into view. */
fun episodeCard(player: PlayerActivity, position: Int): View {
    val list = player.supportFragmentManager.findFragmentById(R.id.video_list_fragment)!!.requireView() as RecyclerView
    list.scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * Makes the user a subscriber the way Play Billing would: once the billing stand-in's own (unpaid)
 * answers are in, a purchased subscription goes to the activity's own PurchasesUpdatedListener.
 */
fun buySubscription(activity: BaseFullScreenActivity) {
    shadowOf(Looper.getMainLooper()).idle()
    val listener = BaseFullScreenActivity::class.java.getDeclaredField("purchasesUpdatedListener")
        .apply { isAccessible = true }.get(activity) as PurchasesUpdatedListener
    val json = """{"productIds": ["${BillingHolder.SKU_MONTHLY}"], "purchaseTime": ${System.currentTimeMillis()},
        "purchaseToken": "token", "purchaseState": ${Purchase.PurchaseState.PURCHASED}, "acknowledged": true}"""
    listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(Purchase(json, "")))
}
