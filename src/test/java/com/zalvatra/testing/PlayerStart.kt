package com.zalvatra.testing

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalvatra.common.UserPreferences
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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * The player's start for one test: the content server stand-in at the app's content_server_url
 * (unless serve is false), the expansion file installed, and the app's singletons (DataManager,
 * GameManager, EventBus), which outlive Robolectric's application, started anew for this test's
 * application the way App does. before() returns once the start's fetches are done.
 * Robolectric's MediaPlayer plays every sound as a 1 s clip.
 */
class PlayerStart(private val serve: Boolean = true) : ExternalResource() {
    lateinit var app: Application
    private var server: ContentServer? = null

    override fun before() {
        app = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo() }
        if (serve) server = ContentServer.start(app.getString(R.string.content_server_url))
        ExpansionFile.install(app)
        start()
    }

    override fun after() {
        server?.stop()
    }

    /** The app's start again (DataManager.getInstance from App), then its fetches. */
    fun start() {
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        GameManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val manager = DataManager.getInstance(app)
        for (name in listOf("mApplicationContext", "videoServiceManager")) {
            DataManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(manager, null)
        }
        for (name in listOf("mDownloadClients", "mActiveTasks")) {
            (DataManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager) as Any).let {
                if (it is MutableCollection<*>) it.clear() else (it as MutableMap<*, *>).clear()
            }
        }
        DataManager.getInstance(app)
        if (serve) waitUntil { UserPreferences.getEpisodes(app).isNotEmpty() && fetchesDone() }
    }

    /** The tasks VideoServiceManager was given have all ended. */
    fun fetchesDone(): Boolean {
        val service = DataManager.getInstance(app).videoServiceManager!!
        val executor = service.javaClass.getDeclaredField("executor").apply { isAccessible = true }
            .get(service) as ThreadPoolExecutor
        return executor.taskCount == executor.completedTaskCount
    }
}

/** Runs the main looper until condition holds (work of other threads posts to it). */
fun waitUntil(condition: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(5)
    }
    throw AssertionError("not reached in 10 s")
}

/** A finger's tap: DOWN, then UP if the view took the gesture; then the clock runs 300 ms. */
fun tap(view: View) {
    if (view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** A finger held on the view for ms, then lifted. */
fun longPress(view: View, ms: Long = 2000) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** PlayerActivity's card of the episode at position (0-based), scrolled into view. */
fun episodeCard(player: PlayerActivity, position: Int): View {
    val list = player.supportFragmentManager.findFragmentById(R.id.video_list_fragment)!!.requireView() as RecyclerView
    list.scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
