/*
 * Robolectric tests drive the player's episode list through taps and long presses, then check the
 * files, states, notifications, toasts and services each action leaves. The PlayerStart rule
 * supplies the application and the content server. recordStates subscribes to DataManager before a
 * tap, so every state reported for each episode is kept in order. Tests that need a download to
 * stay active replace the server with a socket on the same port that never replies. The first test
 * decrypts the stored file through EncryptedFileDataSourceFactory and compares it with the bytes
 * the server serves.
 */
package com.zalvatra.player.ui.list

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSpec
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.file.StateHolder
import com.zalvatra.common.ui.dialogs.ConfirmActionDialog
import com.zalvatra.common.ui.dialogs.ConfirmDeleteActionDialog
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.DataManager
import com.zalvatra.player.R
import com.zalvatra.player.encrypt.EncryptedFileDataSourceFactory
import com.zalvatra.player.network.WakeLockService
import com.zalvatra.player.ui.PlayerActivity
import com.zalvatra.player.ui.VideoPlayerActivity
import com.zalvatra.player.ui.list.core.DownloadListener
import com.zalvatra.testing.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Downloading an episode from the content server stand-in and deleting it. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val start = PlayerStart()
    /**
     * The plain bytes of episode 2, as served; the stored download and each decrypted read are
     * compared against them.
     */
    private val served = File(System.getProperty("content.files"), "v2/episodes/2").readBytes()

    /** The states DataManager reports for each episode, in order. */
    private fun recordStates(): Map<String, MutableList<Int>> {
        // Each episode's list keeps every report, repeats included, which is why the first test
        // compares distinct() values.
        val states = HashMap<String, MutableList<Int>>()
        // Subscribing before the tap under test means the first state change is not missed.
        DataManager.getInstance(start.app).subscribeOnDownloadingEvents(object : DownloadListener {
            override fun onStateChange(fileName: String, holder: StateHolder) {
                states.getOrPut(fileName) { ArrayList() }.add(holder.state)
            }
        })
        return states
    }

    @Test
    fun subscriberDownloadsEncryptedEpisodeThatThenPlays() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        buySubscription(player)
        val states = recordStates()
        // Card index 1 maps to episode "2", the key every later check uses; in the same way, card
        // 3 maps to episode "4".
        tap(episodeCard(player, 1))
        // Robolectric only records the service start, so the test builds the service from that
        // same intent to run it.
        val started = shadowOf(start.app).nextStartedService
        assertEquals(WakeLockService::class.java.name, started.component!!.className)
        val wakeLock = Robolectric.buildService(WakeLockService::class.java, started).create().startCommand(0, 1).get()
        // Both conditions are needed: the file appearing does not mean the service has already
        // stopped itself.
        waitUntil { StorageUtils.isMP4FileExist(start.app, "2") && shadowOf(wakeLock).isStoppedBySelf }

        assertEquals(listOf(1, 2), states["2"]!!.distinct())
        // single() fails if no notification was posted or more than one was.
        val notification = shadowOf(start.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(start.app.getString(R.string.notification_downloading_finished_title),
            shadowOf(notification).contentTitle)
        // stored encrypted, and read back through the player's data source from any position
        val stored = File(StorageUtils.getPathToVideoItem(start.app, "2")!!)
        // A plain copy would equal the served bytes, so differing bytes show the file was
        // transformed before it was written.
        assertFalse(served.contentEquals(stored.readBytes()))
        // first is used as the AES key bytes and second as the IV.
        val keys = UserPreferences.getVideoKeys(start.app)
        val source = EncryptedFileDataSourceFactory(Cipher.getInstance(StorageUtils.AES_TRANSFORMATION),
            SecretKeySpec(keys.first, StorageUtils.AES_ALGORITHM), IvParameterSpec(keys.second), null).createDataSource()
        // 1001 = 62·16 + 9, so the second read starts 9 bytes into a 16-byte AES block, which
        // tests opening the file from the middle.
        for (position in listOf(0, 1001)) {
            // For position 1001, the buffer holds served.size − 1001 bytes, the rest of the file.
            val read = ByteArray(served.size - position)
            source.open(DataSpec(Uri.fromFile(stored), position.toLong(), C.LENGTH_UNSET.toLong(), null))
            var at = 0
            // read may return fewer bytes than asked for, so the loop repeats until the buffer is
            // full.
            while (at < read.size) at += source.read(read, at, read.size - at)
            // Closing before the next open lets one source be reopened at the next position.
            source.close()
            assertArrayEquals(served.copyOfRange(position, served.size), read)
        }

        // The same card, now downloaded, starts playback instead of another download.
        tap(episodeCard(player, 1))
        val play = shadowOf(player).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        assertEquals(listOf(1, 2), play.getIntegerArrayListExtra(VideoPlayerActivity.KEY_ARRAY_INT_ITEMS))
    }

    /** In the content server's place, one that takes each request and answers nothing: downloads stay active. */
    private fun silentServer(): ServerSocket {
        // Stopping the rule's server first frees its port for the silent socket.
        start.server.stop()
        // The backlog of 50 lets connections queue on loopback, but nothing reads or answers them,
        // so each download waits.
        return ServerSocket(Uri.parse(start.app.getString(R.string.content_server_url)).port, 50, InetAddress.getLoopbackAddress())
    }

    @Test
    fun aDownloadLongerThanAMinuteKeepsTheDeviceAwake() {
        // use closes the socket at the end of the block, which ends the waiting download.
        silentServer().use {
            DataManager.getInstance(start.app).download("2")
            Robolectric.buildService(WakeLockService::class.java, shadowOf(start.app).nextStartedService).create().startCommand(0, 1)
            // Two minutes on the main looper's clock, past the one-minute mark this test is about.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        }
        // Waits until the service is down, so it does not carry into the next test.
        waitUntil { !WakeLockService.isStarted() }
    }

    @Test
    fun theListClosedDuringADownloadLeavesNoSpinnerTurning() {
        silentServer().use {
            val player = Robolectric.buildActivity(PlayerActivity::class.java).setup()
            buySubscription(player.get())
            tap(episodeCard(player.get(), 1))
            player.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            // A zero next-task time means nothing is left queued on the main looper after the list
            // is destroyed.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        }
        // Waits for the aborted download to finish counting down before the test ends.
        waitUntil { DataManager.getInstance(start.app).getActiveDownloadsCount() == 0 }
    }

    @Test
    fun nonSubscriberNoConnectionAndFailedDownloadStoreNothing() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val states = recordStates()
        tap(episodeCard(player, 1))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.subscription).visibility)

        buySubscription(player)
        val connectivity = shadowOf(start.app.getSystemService(ConnectivityManager::class.java))
        val network = start.app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the tap is refused and a toast is shown; the saved network is
        // restored afterwards.
        connectivity.setActiveNetworkInfo(null)
        tap(episodeCard(player, 1))
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())

        connectivity.setActiveNetworkInfo(network)
        tap(episodeCard(player, 3))  // episode 4: the server has no such file
        // ?. covers the time before any state for "4" has arrived.
        waitUntil { states["4"]?.lastOrNull() == 0 }
        assertEquals(start.app.getString(R.string.player_download_error), ShadowToast.getTextOfLatestToast())
        // Neither refused tap produced a single state event for episode 2.
        assertNull(states["2"])
        assertFalse(StorageUtils.isMP4FileExist(start.app, "2") || StorageUtils.isMP4FileExist(start.app, "4"))
    }

    @Test
    fun longPressConfirmThenTapDeletesThatEpisode() {
        // Both files exist before the list opens, so the cards for episodes 2 and 3 show as
        // already downloaded.
        for (id in listOf("2", "3")) StorageUtils.getVideoFile(start.app, id).writeBytes(served)
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        longPress(episodeCard(player, 1))
        ColourGate.buttons((player.supportFragmentManager.findFragmentByTag(ConfirmActionDialog.TAG) as DialogFragment).requireView()).first.performClick()
        // Runs the posted work from the first dialog before the tap that asks to delete.
        shadowOf(Looper.getMainLooper()).idle()
        tap(episodeCard(player, 1))
        val confirm = player.supportFragmentManager.findFragmentByTag(ConfirmDeleteActionDialog.TAG) as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(StorageUtils.isMP4FileExist(start.app, "2"))
        // Episode 3's file survives, so deletion removed only the tapped card's file.
        assertTrue(StorageUtils.isMP4FileExist(start.app, "3"))
    }
}
