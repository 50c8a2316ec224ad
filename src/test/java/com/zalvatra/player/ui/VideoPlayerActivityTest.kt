/*
 * Tests VideoPlayerActivity, opened from PlayerActivity's card or from its own intents, on the
 * PlayerStart rule's app. Helpers download episodes through DataManager, open the player over a
 * subscribed list, wait out the philip.mp4 intro and step the main looper in 100 ms steps. The
 * playing media path is read from the ExoPlayer by reflection. The tests check episode order, the
 * intro, closing on an empty list or on back, resuming after a rotation or a home-screen trip,
 * moving past an unreadable file, the collected object's flight, and the pause, volume, auto-hide
 * and lock controls.
 */
package com.zalvatra.player.ui

import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.DataManager
import com.zalvatra.player.R
import com.zalvatra.player.ui.view.VideoFragment
import com.zalvatra.testing.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

/** VideoPlayerActivity, opened from PlayerActivity's list. */
@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    @get:Rule val start = PlayerStart()

    private fun downloaded(vararg ids: String) {
        // Every download is started first, and then the wait covers all their MP4 files together.
        for (id in ids) DataManager.getInstance(start.app).download(id)
        waitUntil { ids.all { StorageUtils.isMP4FileExist(start.app, it) } }
    }

    /**
     * A subscriber taps the card at position; the (translucent) player opens over the list. With
     * framesByClock, the player's frames wait for the clock (else idle() runs its animations through).
     */
    private fun launch(position: Int, framesByClock: Boolean = false): ActivityController<VideoPlayerActivity> {
        val list = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // Bought before the tap, so the card opens the player rather than the subscription view.
        buySubscription(list.get())
        tap(episodeCard(list.get(), position))
        // Set before the player is built, so its very first frames already wait for the clock.
        ShadowChoreographer.setPaused(framesByClock)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(list.get()).nextStartedActivity).setup()
        // The list is paused, as it would be beneath the opened player.
        list.pause()
        // The new activity needs the subscription too.
        buySubscription(player.get())
        return player
    }

    /** launch, then the intro plays before the chosen episode. */
    private fun open(position: Int): ActivityController<VideoPlayerActivity> {
        val player = launch(position)
        // First wait for the intro to start, then for it to give way to the episode.
        clockUntil { playing(player.get()).endsWith("player/video/philip.mp4") }
        clockUntil { !playing(player.get()).endsWith("player/video/philip.mp4") }
        return player
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the clock in steps of 100 ms until condition holds. */
    private fun clockUntil(condition: () -> Boolean) {
        // At most 50 steps of 100 ms, 5 s in all. The condition is checked before each step, so
        // one that already holds costs no time.
        repeat(50) { if (condition()) return else idle(100) }
        throw AssertionError("not reached in 5 s")
    }

    /** The path of the media the player was last given. */
    private fun playing(player: VideoPlayerActivity): String {
        val exoPlayer = fragment(player).videoView!!.player!!
        // mediaSource is private. A player that was given nothing yet yields an empty path.
        val source = exoPlayer.javaClass.getDeclaredField("mediaSource").apply { isAccessible = true }.get(exoPlayer) ?: return ""
        // The source's private uri supplies the file path compared in the tests.
        return (source.javaClass.getDeclaredField("uri").apply { isAccessible = true }.get(source) as Uri).path!!
    }

    private fun fragment(player: VideoPlayerActivity) =
        player.supportFragmentManager.findFragmentById(R.id.fragment_video_player) as VideoFragment

    @Test
    fun playsChosenEpisodeAfterIntroThenPreviousAndNext() {
        downloaded("2", "3")
        val player = open(2).get()
        // Card position 2 is episode 3.
        assertEquals(StorageUtils.getPathToVideoItem(start.app, "3"), playing(player))
        val at = fragment(player).currentPosition
        idle(300)
        // 300 ms of looper time moves the position by exactly 300, so playback follows the clock.
        assertEquals(at + 300, fragment(player).currentPosition)
        assertEquals(View.VISIBLE, fragment(player).videoView!!.visibility)

        tap(player.findViewById(R.id.video_player_prev_root))
        // Prev from 3 gives 2 and next gives 3 again. Next past 3 gives free.mp4, episode 1, as
        // the list wraps.
        assertEquals(StorageUtils.getPathToVideoItem(start.app, "2"), playing(player))
        tap(player.findViewById(R.id.video_player_next_root))
        assertEquals(StorageUtils.getPathToVideoItem(start.app, "3"), playing(player))
        tap(player.findViewById(R.id.video_player_next_root))
        assertTrue(playing(player).endsWith("player/video/free.mp4"))
    }

    @Test
    fun aSingleItemPlaysAfterTheIntro() {
        downloaded("2")
        val intent = VideoPlayerActivity.getIntentPlayItem(start.app, 2)
            .putExtra(Parameters.KEY_INT_WIDTH, 160).putExtra(Parameters.KEY_INT_HEIGHT, 90)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // Built with getIntentPlayItem instead of a card tap, yet the intro still plays first.
        clockUntil { playing(player).endsWith("player/video/philip.mp4") }
        clockUntil { playing(player) == StorageUtils.getPathToVideoItem(start.app, "2") }
    }

    @Test
    fun anEmptyPlayListClosesThePlayer() {
        val intent = VideoPlayerActivity.getIntentPlayList(start.app, arrayListOf())
        // With nothing to play, the activity is already finishing once setup returns.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun backWhileTheThumbnailGrowsClosesThePlayer() {
        // Position 0 with frames held, so the thumbnail is still growing when back is pressed.
        val player = launch(0, framesByClock = true).get()
        idle(100)
        player.onBackPressed()
        // Finishing may wait for an animation, so the clock runs until it happens.
        clockUntil { player.isFinishing }
    }

    @Test
    fun afterARotationTheEpisodeWaitsForTheThumbnailThenGoesOnWhereItWas() {
        downloaded("2", "3")
        val controller = open(2)
        // Half a second in, so the saved position lies past the start.
        idle(500)
        val at = fragment(controller.get()).currentPosition
        // recreated as on a rotation, its frames waiting for the clock: the thumbnail grows while the test looks
        val state = Bundle()
        // The state is saved before destroy, as the system does on a rotation.
        controller.pause().stop().saveInstanceState(state).destroy()
        ShadowChoreographer.setPaused(true)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, controller.intent)
            .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible().get()
        // Paused at first while the thumbnail grows, then episode 3 plays again at or after the
        // saved position.
        assertTrue(fragment(player).isPaused)
        clockUntil { !fragment(player).isPaused }
        assertEquals(StorageUtils.getPathToVideoItem(start.app, "3"), playing(player))
        assertTrue(fragment(player).currentPosition >= at)
        player.onBackPressed()
        clockUntil { player.isFinishing }
    }

    @Test
    fun backFromTheHomeScreenTheEpisodeGoesOnNotTheIntro() {
        downloaded("2", "3")
        val controller = open(2)
        controller.pause().stop()
        controller.restart().resume()
        // Right after the return, episode 3 is the media, not the intro.
        assertEquals(StorageUtils.getPathToVideoItem(start.app, "3"), playing(controller.get()))
    }

    /** E.g. the SD card taken out: the player leaves that episode (free.mp4 is next, the list wraps). */
    @Test
    fun anEpisodeThatCannotBeReadIsLeftForTheNext() {
        downloaded("2", "3")
        // open(1) plays episode 2, and next moves on to episode 3.
        val player = open(1).get()
        player.findViewById<View>(R.id.video_player_next_root).performClick()
        // Deleted after next, so the player fails on the file it has just chosen.
        File(StorageUtils.getPathToVideoItem(start.app, "3")!!).delete()
        clockUntil { playing(player).endsWith("player/video/free.mp4") }
    }

    @Test
    fun aCollectedObjectGrowsEvenlyAsItFlies() {
        downloaded("2")
        val player = open(1).get()
        ShadowChoreographer.setPaused(true)  // frames wait for the clock, so the flight is seen step by step
        // A tap while the object window is open collects the object and starts its flight.
        tap(player.findViewById(R.id.video_player_root))
        val item = fragment(player).videoView!!.findViewById<ImageView>(R.id.iv_image)
        repeat(20) {
            idle(100)
            // Over 2 s, scaleX and scaleY stay within 0.01 of each other at every step.
            assertEquals(item.scaleX, item.scaleY, 0.01f)
        }
    }

    @Test
    fun tapInObjectWindowCollectsItThenControlsPauseVolumeLockAndHide() {
        downloaded("2")
        val player = open(1).get()
        val root = player.findViewById<View>(R.id.video_player_root)
        val controls = player.findViewById<View>(R.id.video_player_controls)
        tap(root)
        assertTrue(UserPreferences.getOpenPlaylistItemsIds(start.app).contains(2))
        // The controls stay hidden just below the screen, at y = root height + controls height.
        assertEquals(root.height + controls.height, controls.y.toInt())

        // once episode 2 comes round again, its object is collected: a tap shows the controls
        clockUntil { playing(player) == StorageUtils.getPathToVideoItem(start.app, "2") }
        tap(root)
        // Now the controls show, with their top controls.height above the root's bottom.
        assertEquals(root.height - controls.height, controls.y.toInt())
        tap(player.findViewById(R.id.video_player_play_pause))
        assertTrue(fragment(player).isPaused)
        tap(player.findViewById(R.id.video_player_play_pause))
        assertFalse(fragment(player).isPaused)
        player.findViewById<SeekBar>(R.id.video_player_volume).progress = 3
        // Volume progress 3 sets the music stream volume to 3.
        assertEquals(3, player.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
        // After 4.1 s without a touch, the controls have slid away again.
        idle(4100)
        assertEquals(root.height + controls.height, controls.y.toInt())

        // locked, back does nothing: neither then nor once the lock is held open again
        tap(player.findViewById(R.id.video_player_lock))
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.video_player_lock_message).visibility)
        player.onBackPressed()
        // Held for 3.5 s, the lock opens and its message hides.
        longPress(player.findViewById(R.id.video_player_lock), 3500)
        assertEquals(View.GONE, player.findViewById<View>(R.id.video_player_lock_message).visibility)
        // The back press made while locked is not acted on later either.
        idle(1500)
        assertFalse(player.isFinishing)
        assertEquals(View.VISIBLE, fragment(player).videoView!!.getVideoSurfaceView().visibility)
    }

    @Test
    fun episodeOneIsTheFreeVideoForEveryone() {
        val list = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // idle(0) runs the tasks already queued without moving the clock.
        idle(0)
        tap(episodeCard(list.get(), 0))
        // Without a subscription the card shows the subscription view. btn_esc leaves it and still
        // starts the player, which plays the intro and then free.mp4.
        assertEquals(View.VISIBLE, list.get().findViewById<View>(R.id.subscription).visibility)
        tap(list.get().findViewById(R.id.btn_esc))
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(list.get()).nextStartedActivity).setup().get()
        list.pause()
        clockUntil { playing(player).endsWith("player/video/philip.mp4") }
        clockUntil { playing(player).endsWith("player/video/free.mp4") }
    }
}
