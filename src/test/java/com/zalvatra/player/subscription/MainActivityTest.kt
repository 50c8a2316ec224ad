/*
 * Drives MainActivity, the launcher, under Robolectric in an 800x450 dp landscape configuration.
 * Activities are opened through Launcher, and an @After hook closes them. Time is advanced with
 * Launcher's idle. CommonHolder.spinned is set before each test, so the first-visit spin is
 * skipped unless a test clears it. The tests cover layer rotations and click sounds after a drag,
 * the music player and sound pool across lifecycle steps, the theme for each hour, the icon and
 * screen picked by rotation, the join button, and DelayedAnimatedButton's one click per hold.
 */
package com.zalvatra.player.subscription

import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.QuaviTra.animatedbutton.DelayedAnimatedButton
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.games.GameActivity
import com.zalvatra.player.subscription.parallax.ParallaxFragment
import com.zalvatra.player.ui.PlayerActivity
import com.zalvatra.puzzle.PuzzleActivity
import com.zalvatra.subscription.player.R
import com.zalvatra.testing.ExpansionFile
import com.zalvatra.testing.Launcher
import com.zalvatra.testing.Launcher.idle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The launcher: the spinning parallax picture, its icon, the centre tap and the join button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h450dp-land")
class MainActivityTest {
    /**
     * A getter, so each read returns the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun introSeen() {
        // Clearing this flag makes a start play the intro spin, which
        // theFirstVisitSpinsOnceToThePlayer does.
        CommonHolder.spinned = true
    }

    /**
     * Runs after every test, so activities opened through Launcher.start or Launcher.track do not
     * outlive it.
     */
    @After
    fun close() = Launcher.closeAll()

    private fun MainActivity.rotation(layer: Int) = findViewById<View>(layer).rotation
    /**
     * createdFromResId is the resource id Robolectric records for a drawable, so pictures are
     * compared by their R.drawable ids.
     */
    private fun MainActivity.shown(image: Int) = shadowOf(findViewById<ImageView>(image).drawable).createdFromResId

    /** A finger dragged leftwards across the top-left quarter, one move per frame. */
    private fun drag(list: View, moves: Int) {
        // Every event shares one down time, because they form a single gesture.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 100f, 0))
        touch(MotionEvent.ACTION_DOWN, 380f)
        for (i in 1..moves) {
            // Waiting 16 ms between moves puts each move about one frame apart.
            idle(16)
            // Move i lands at x = 380 - 10i, so with 30 moves the finger ends at 80, 300 px left
            // of the press.
            touch(MotionEvent.ACTION_MOVE, 380f - 10f * i)
        }
        touch(MotionEvent.ACTION_UP, 380f - 10f * moves)
    }

    /** The clicks play SoundPool ids 1..9, the ids of the nine loaded samples. */
    @Test
    fun aDragSpinsTheLayersAtTheirRatesWithTheNineClicks() {
        val main = Launcher.start()
        // sp is the fragment's SoundPool; its shadow records which raw resources were played.
        val sounds = shadowOf((main.supportFragmentManager.fragments[0] as ParallaxFragment).sp)
        drag(main.findViewById(R.id.stub_recycler_view), 30)
        // Three seconds lets the spin run out before the rotations are read.
        idle(3000)

        val buildings = main.rotation(R.id.buildings)
        assertNotEquals(0f, buildings)
        // Grass turns four times as far as the buildings and the trees 0.3 times as far. The
        // tolerance is a thousandth of the buildings' angle, e.g. 0.09 for 90 degrees.
        assertEquals(4 * buildings, main.rotation(R.id.grass), Math.abs(buildings) / 1000)
        assertEquals(0.3f * buildings, main.rotation(R.id.trees), Math.abs(buildings) / 1000)
        val clicks = listOf(R.raw.sp1, R.raw.sp2, R.raw.sp3, R.raw.sp4, R.raw.sp5, R.raw.sp6, R.raw.sp7, R.raw.sp8, R.raw.sp9)
        clicks.forEach { assertTrue("click $it", sounds.wasResourcePlayed(it)) }
    }

    /**
     * A dialog over the launcher (paused), the home screen and back (stopped), a new theme: one music
     * loop lives throughout, and the clicks come from a sound pool that is not released.
     */
    @Test
    fun leftAndBackTheLauncherKeepsOneMusicLoopAndItsClicks() {
        // The info provider lets ShadowMediaPlayer accept any data source, and the create listener
        // collects every player made from here on.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val music = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> music += player }
        // Any player not yet in END counts, so a released player drops out of the count.
        fun living() = music.count { shadowOf(it).state != ShadowMediaPlayer.State.END }
        val controller = Launcher.track(Robolectric.buildActivity(MainActivity::class.java))
        Launcher.atHour(8)  // morning, whose next theme (day) has no stars that twinkle for ever
        controller.setup()
        val fragment = controller.get().supportFragmentManager.fragments[0] as ParallaxFragment
        // A pause then resume, as under a dialog, still leaves exactly one player.
        controller.pause().resume()
        assertEquals(1, living())

        // A full stop and restart, as after a trip to the home screen.
        controller.pause().stop().restart().resume()
        // a released SoundPool plays nothing; it keeps that in PlayerBase's state (RELEASED = 0)
        val state = Class.forName("android.media.PlayerBase").getDeclaredField("mState").apply { isAccessible = true }
        // The state is read by reflection on the private field, since SoundPool exposes no public
        // release state.
        assertNotEquals(0, state.getInt(fragment.sp))

        // Switching the theme still leaves one living player, not a second loop.
        fragment.switchTheme()
        assertEquals(1, living())
    }

    /** Only created: the evening and night stars twinkle forever, which the showing activity's idle() would follow. */
    @Test
    fun theThemeFollowsTheHour() {
        // Hour 8 gives morning, 14 day, 20 evening and 2 night. Each activity is only created,
        // never resumed.
        for ((hour, sky) in listOf(8 to R.drawable.morning_16x9, 14 to R.drawable.day_cloud_16x9,
                20 to R.drawable.vechir_16x9, 2 to R.drawable.night_16x9)) {
            Launcher.atHour(hour)
            assertEquals("hour $hour", sky, Robolectric.buildActivity(MainActivity::class.java).create().get().shown(R.id.back))
        }
    }

    @Test
    fun theFirstVisitSpinsOnceToThePlayer() {
        CommonHolder.spinned = false
        val first = Launcher.start()
        // 3.5 s of looper time covers the whole spin.
        idle(3500)
        assertNotEquals(0f, first.rotation(R.id.buildings))
        assertEquals(R.drawable.icon_player_16x9, first.shown(R.id.paralax_icon))

        val again = Launcher.start()
        idle(3500)
        // The first start set the flag again, so a second start leaves the buildings at 0 and
        // shows the animal icon.
        assertEquals(0f, again.rotation(R.id.buildings))
        assertEquals(R.drawable.icon_animal_16x9, again.shown(R.id.paralax_icon))
    }

    @Test
    fun theCentreOpensWhatTheIconOfTheRotationShows() {
        // Installed once, before all four targets are tried.
        ExpansionFile.install(app)
        for ((rotation, icon, screen, game) in listOf(
                Target(200f, R.drawable.icon_player_16x9, PlayerActivity::class.java, null),
                Target(340f, R.drawable.icon_numbers_16x9, GameActivity::class.java, "NUMBERS"),
                Target(470f, R.drawable.icon_abc_16x9, GameActivity::class.java, "LETTERS"),
                Target(600f, R.drawable.icon_animal_16x9, PuzzleActivity::class.java, null))) {
            val main = Launcher.start()
            main.findViewById<View>(R.id.buildings).rotation = rotation
            // A 1 px scroll makes the launcher react to the rotation set by hand; idle then lets
            // the icon settle.
            main.findViewById<RecyclerView>(R.id.stub_recycler_view).scrollBy(1, 0)
            idle(1000)
            assertEquals("rotation $rotation", icon, main.shown(R.id.paralax_icon))

            main.findViewById<View>(R.id.center_holder).performClick()
            idle(1000)
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, opened.component!!.className)
            if (game != null) assertEquals(game, opened.getStringExtra("GAME"))
            // Opening a screen finishes the launcher.
            assertTrue(main.isFinishing)
            // Closed inside the loop, so each target starts on a fresh launcher.
            Launcher.closeAll()
        }
    }

    /**
     * Destructured in the loop as (rotation, icon, screen, game); game is null for the player and
     * the puzzle.
     */
    private data class Target(val rotation: Float, val icon: Int, val screen: Class<*>, val game: String?)

    @Test
    fun theJoinButtonPlaysTheAnimationsItsLayoutNamesAroundItsClick() {
        val main = Launcher.start()
        val join = main.findViewById<View>(R.id.join_us_btn)
        /**
         * Only ACTION_DOWN is sent, so the scale-out must start on the press itself.
         */
        join.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val out = join.animation
        assertTrue(out is ScaleAnimation) // scale_out
        idle(200)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.subscription_main).visibility)
        /**
         * After 200 ms a different ScaleAnimation object has replaced the first one.
         */
        assertTrue(join.animation is ScaleAnimation && join.animation !== out) // scale_in
    }

    /** A DelayedAnimatedButton (no layout holds one yet) clicks once per hold, at three seconds. */
    private fun heldThreeSeconds(): Pair<DelayedAnimatedButton, () -> Int> {
        // The activity comes from Launcher.start, so the @After hook closes it.
        val button = DelayedAnimatedButton(Launcher.start())
        var clicks = 0
        button.setOnClickListener { clicks++ }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        Thread.sleep(3100) // held by the wall clock, which the button reads,
        idle(3500) // and by the main looper's, whose timer clicks at three seconds
        // Exactly one click after the hold. The counter is returned as a lambda that reads the
        // local var on each call, so it also sees later clicks.
        assertEquals(1, clicks)
        return button to { clicks }
    }

    @Test
    fun aDelayedButtonReleasedAfterItsClickClicksNoMore() {
        val (button, clicks) = heldThreeSeconds()
        // Releasing after the click adds no second click.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals(1, clicks())
    }

    @Test
    fun aDelayedButtonMovedAfterItsClickClicksNoMore() {
        val (button, clicks) = heldThreeSeconds()
        // The moves go to y = 2, 3 and 4 after a press at y = 1.
        repeat(3) { button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 2f + it, 0)) }
        assertEquals(1, clicks())
    }

    @Test
    fun theJoinButtonShowsOnlyToUsersWhoAreNotSubscribed() {
        // Stored as subscribed, so create alone hides the join button.
        UserPreferences.setSubscribed(app, true)
        val controller = Launcher.track(Robolectric.buildActivity(MainActivity::class.java)).create()
        val join = controller.get().findViewById<View>(R.id.join_us_btn)
        assertEquals(View.GONE, join.visibility)

        // Play Billing answers that this user holds no subscription.
        controller.start().resume().visible()
        idle()
        // Once the looper runs the billing answer, the stored flag is false and the button shows.
        assertFalse(UserPreferences.isSubscribed(app))
        assertEquals(View.VISIBLE, join.visibility)
    }
}
