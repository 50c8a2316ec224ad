/*
 * Runs the video interlude checks against LettersActivity, launched with the literal "LETTERS"
 * string as its GAME extra. launch installs the expansion file, sets up the activity and drains
 * the main looper, and the game is read from its GameFragment as a LettersGame. Each video test
 * follows prepare, onPlay, idle, first frame, then waits for the container to hide.
 */
package com.zalvatra.letters

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.zalvatra.common.expansion.ZipManager
import com.zalvatra.core.event.VideoEvent
import com.zalvatra.games.LettersGame
import com.zalvatra.letters.fragment.GameFragment
import com.zalvatra.testing.ExpansionFile
import com.zalvatra.testing.MovieDevice
import com.zalvatra.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The older twin of games.GameActivity, opened by its own intent, runs the letters game and its video interlude. */
@RunWith(RobolectricTestRunner::class)
class LettersActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun launch(): ActivityController<LettersActivity> {
        ExpansionFile.install(ctx)
        val intent = Intent(ctx, LettersActivity::class.java).putExtra(LettersActivity.GAME, "LETTERS")
        return Robolectric.buildActivity(LettersActivity::class.java, intent).setup().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Casts straight to LettersGame, so a test fails at once if the activity runs another
     * listener.
     */
    private val LettersActivity.game
        get() = (supportFragmentManager.findFragmentByTag(LettersActivity.GAME) as GameFragment).applicationListener as LettersGame

    private fun prepare(name: String) = MovieDevice.prepare(ZipManager.getInstance(ctx).getFilePath("/gdx/video/$name.m4v"))

    /**
     * The !! fails the test if no fragment is added under "VIDEO".
     */
    private fun showFirstFrame(activity: LettersActivity) =
        MovieDevice.showFirstFrame(activity.supportFragmentManager.findFragmentByTag("VIDEO")!!)

    @Test
    fun lettersRunWithTheirVideoInterlude() {
        val activity = launch().get()
        val game = activity.game
        val sounds = prepare("b")

        // Cleared as the scratch scene does; the video's end must set it back.
        game.playDrawScene = false
        game.listener.onPlay(VideoEvent("b"))
        idle()
        val container = activity.findViewById<View>(R.id.video_fragment)!!
        assertEquals(View.VISIBLE, container.visibility)
        showFirstFrame(activity)
        // Voice for "b" first, then the letters music.
        assertEquals(listOf(R.raw.b_voice, R.raw.letters_music), sounds.map { it.sourceResId })
        assertEquals(View.VISIBLE, container.visibility)

        waitUntil { container.visibility == View.GONE }
        assertEquals(View.GONE, container.visibility)
        assertTrue(game.playDrawScene)
    }

    /** Each video's fragment goes at the video's end: none is left behind in the video's place. */
    @Test
    fun endedVideosLeaveNothingBehind() {
        // Plays "a" then "b" without touching playDrawScene; afterwards the container must hold no
        // child view, so every ended video's view is gone.
        val activity = launch().get()
        val container = activity.findViewById<ViewGroup>(R.id.video_fragment)!!
        for (name in listOf("a", "b")) {
            prepare(name)
            activity.game.listener.onPlay(VideoEvent(name))
            idle()
            showFirstFrame(activity)
            waitUntil { container.visibility == View.GONE }
        }
        assertEquals(0, container.childCount)
    }

    /** The game asks for its videos from its own thread and the screen is left before each is up: each still comes and gives the game back. */
    @Test
    fun leavingJustAfterTheGameAsksForAVideo() {
        val controller = launch()
        val game = controller.get().game
        val container = controller.get().findViewById<View>(R.id.video_fragment)!!
        for (name in listOf("a", "b")) {
            prepare(name)
            game.playDrawScene = false
            // The request comes from another thread, and pause and resume happen before the main
            // looper runs what it queued.
            Thread { game.listener.onPlay(VideoEvent(name)) }.apply { start(); join() }
            controller.pause().resume()
            idle()
            showFirstFrame(controller.get())
            waitUntil { container.visibility == View.GONE }
            assertTrue(game.playDrawScene)
        }
    }
}
