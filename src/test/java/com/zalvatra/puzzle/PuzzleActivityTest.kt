/*
 * Robolectric tests of the animal list screen on a 360x640dp phone, with the expansion file
 * installed and a Sounds recorder made before each test. Each test builds PuzzleActivity, then
 * moves the main looper's clock with idle so frames and posted work run. The tests check the
 * list's masked cells and frame animation, background music across pause, resume, video playback
 * and destroy, the toggle's stored preference, the info dialog, and going home. They also check
 * that recycled cells never share an image view between animations, and that a locked animal opens
 * SubsActivity.
 */
package com.zalvatra.puzzle

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.QuaviTra.animatedbutton.CheckButton
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.ui.SubscriptionLayout
import com.zalvatra.common.ui.dialogs.InfoDialog
import com.zalvatra.common.utils.CommonHolder
import com.zalvatra.player.subscription.MainActivity
import com.zalvatra.puzzle.list.VideoListAdapter
import com.zalvatra.testing.ExpansionFile
import com.zalvatra.testing.Sounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The puzzle's animal list (PuzzleActivity) on a phone screen, with the expansion file mounted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PuzzleActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sounds: Sounds

    @Before
    fun mountExpansionFile() {
        ExpansionFile.install(app)
        sounds = Sounds(app)
    }

    @Test
    fun listAnimatesPlaysMusicStoresToggleShowsInfoAndGoesHome() {
        // Makes the home button's next activity MainActivity, which the end of this test asserts.
        CommonHolder.parallaxClass = MainActivity::class.java // as the launcher leaves it
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        val activity = controller.get()
        idle(100)

        // The <fragment> tag's id names the fragment's root view, the list.
        val items = activity.findViewById<RecyclerView>(R.id.video_list_fragment).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }
        }
        // The phone-sized screen must fit at least four cells, so the masks of cells after the
        // first can be checked.
        assertTrue(items.size >= 4)
        assertEquals(View.GONE, items[0].findViewById<View>(R.id.video_item_image_mask).visibility)
        items.drop(1).forEach { assertEquals(View.VISIBLE, it.findViewById<View>(R.id.video_item_image_mask).visibility) }
        val image = items[0].findViewById<ImageView>(R.id.video_item_image_view)
        // Holds the current drawable so the next check can see that the frame animation replaced
        // it with a different object.
        val frame = image.drawable
        idle(100)
        assertNotNull(image.drawable)
        assertNotSame(frame, image.drawable)

        assertEquals(listOf("bg"), sounds.playing())
        // Pausing stops the music and resuming starts it again; playing() lists only sounds that
        // are playing now.
        controller.pause()
        assertEquals(emptyList<String>(), sounds.playing())
        controller.resume()
        assertEquals(listOf("bg"), sounds.playing())

        val toggle = activity.findViewById<CheckButton>(R.id.activity_main_btn_pass)
        assertTrue(toggle.isChecked)
        // A press: the button toggles at the end of its press animation (the preference is written on a thread).
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle(200)
        val deadline = System.currentTimeMillis() + 5000
        // Polls in real time for up to 5 s, because advancing the looper does not wait for the
        // thread that writes the preference.
        while (UserPreferences.isPuzzleEnabled(app) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(false, UserPreferences.isPuzzleEnabled(app))

        activity.findViewById<View>(R.id.activity_main_btn_info).performClick()
        idle(100)
        // The !! fails the test if the fragment exists but holds no dialog.
        assertTrue((activity.supportFragmentManager.findFragmentByTag(InfoDialog.TAG) as InfoDialog).dialog!!.isShowing)

        activity.findViewById<View>(R.id.activity_main_btn_home).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheScreenReleasesTheMusic() {
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        idle(100)
        controller.get().findViewById<View>(R.id.activity_main_btn_home).performClick()
        controller.pause().stop().destroy()
        // After destroy, the music must have been released exactly once.
        assertEquals(listOf("bg"), sounds.released())
    }

    /** A video's start (onTrackChange) stops the music until its end (onVideoEnded), also across a pause and resume. */
    @Test
    fun musicWaitsWhileAVideoRunsAlsoAcrossPauseAndResume() {
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        // Calling the activity's video callbacks directly stands for a video starting, without
        // playing one.
        controller.get().onTrackChange()
        assertEquals(emptyList<String>(), sounds.playing())
        // A pause and resume while the video runs must not bring the music back.
        controller.pause().resume()
        assertEquals(emptyList<String>(), sounds.playing())
        controller.get().onVideoEnded()
        assertEquals(listOf("bg"), sounds.playing())
    }

    /** Scrolled down and back on the screen (the purchase check rebinds the list): each picture runs one animal's frames. */
    @Test
    fun eachRecycledCellRunsOneAnimation() {
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        idle(100)
        val list = controller.get().findViewById<RecyclerView>(R.id.video_list_fragment)
        // Scrolling 5000 px pushes the first cells off screen, so their holders are reused for
        // later animals.
        list.scrollBy(0, 5000)
        idle(100)
        // The restart reaches onStart again, which leads to the list being bound once more.
        controller.pause().stop().restart().resume() // restart runs onStart too
        idle(100)
        // The adapter's animations by name; each holds the image view it sets.
        val animations = VideoListAdapter::class.java.getDeclaredField("animators").apply { isAccessible = true }.get(list.adapter) as Map<*, *>
        val views = animations.values.map { a -> a!!.javaClass.getDeclaredField("animatedView").apply { isAccessible = true }.get(a) }
        // Equal sizes mean no image view is held by two animations at once.
        assertEquals(views.size, views.toSet().size)
    }

    @Test
    fun lockedAnimalOpensSubscriptionWhichClosesWithItsView() {
        val activity = Robolectric.buildActivity(PuzzleActivity::class.java).setup().get()
        idle(100)
        val list = activity.findViewById<RecyclerView>(R.id.video_list_fragment)
        // Cell 1 is one of the masked cells, so tapping it leads to the subscription screen
        // instead of a game.
        list.getChildAt(1).findViewById<View>(R.id.video_item_image_view).performClick()
        idle(100)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SubsActivity::class.java.name, intent.component!!.className)
        val subs = Robolectric.buildActivity(SubsActivity::class.java, intent).setup().get()
        val layout = subs.findViewById<SubscriptionLayout>(R.id.subscription_puzzle)
        assertEquals(View.VISIBLE, layout.visibility)
        layout.findViewById<View>(com.zalvatra.common.R.id.btn_esc).performClick()
        assertTrue(subs.isFinishing)
    }

    /**
     * Moves the main looper's clock in a single jump, running every task that comes due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
