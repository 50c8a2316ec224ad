/*
 * Drives GameActivity under Robolectric. Each test launches it with a game name as an extra,
 * drains the main looper, then reaches the running game through the GameFragment found by the GAME
 * tag and calls the game's listener as the game itself would. Results are read back from the
 * activity's views, its fragments, the intents it starts and the shadow media players that
 * MovieDevice returns. The expansion file is installed before each test. The video tests keep the
 * order prepare, onPlay, idle, showFirstFrame, then wait for the container to hide.
 */
package com.zalvatra.games

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.storage.OnObbStateChangeListener
import android.os.storage.StorageManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.google.android.vending.expansion.downloader.Helpers
import com.zalvatra.common.expansion.ZipManager
import com.zalvatra.common.ui.dialogs.InfoDialog
import com.zalvatra.core.event.BuyPremiumEvent
import com.zalvatra.core.event.VideoBackEvent
import com.zalvatra.core.event.VideoEvent
import com.zalvatra.games.fragment.GameFragment
import com.zalvatra.games.game.Game
import com.zalvatra.numbers.NumbersGame
import com.zalvatra.player.subscription.MainActivity
import com.zalvatra.shapes.ShapesGame
import com.zalvatra.testing.ExpansionFile
import com.zalvatra.testing.Launcher
import com.zalvatra.testing.MovieDevice
import com.zalvatra.testing.waitUntil
import com.zalvatra.testing.buySubscription
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** games.GameActivity: the libGDX game in GameFragment, its buttons, subscription, video interlude and cover image. */
@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * Robolectric's application context, shared by the intents, the storage service and the
     * ZipManager path lookups below.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun mount() {
        // Runs before every test so ZipManager can resolve the video and image paths asked for;
        // the unmount test needs the file in place first.
        ExpansionFile.install(ctx)
    }

    /**
     * Runs after every test and pairs with Launcher.track, which the home test uses for its
     * MainActivity.
     */
    @After
    fun close() = Launcher.closeAll()

    /**
     * Puts the enum's name in the GAME extra and takes the activity through setup; the idle then
     * runs whatever startup posted to the main looper before any test reads the activity.
     */
    private fun launch(game: Game) = Robolectric.buildActivity(GameActivity::class.java,
        Intent(ctx, GameActivity::class.java).putExtra(GameActivity.GAME, game.name)).setup().also { idle() }

    /**
     * Keeps only the activity, for tests that need no later lifecycle steps; tests that pause and
     * resume keep the controller from launch.
     */
    private fun open(game: Game): GameActivity = launch(game).get()

    /**
     * Robolectric's main looper holds posted tasks until it is idled, so this is called after each
     * action whose effects are posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Finds the fragment by the same GAME tag and returns the libGDX ApplicationListener it runs;
     * the cast throws if no GameFragment carries that tag.
     */
    private val GameActivity.game
        get() = (supportFragmentManager.findFragmentByTag(GameActivity.GAME) as GameFragment).applicationListener

    /**
     * Opens a separate activity for each Game value and checks the listener's runtime class, so a
     * game mapped to the wrong listener fails here.
     */
    @Test
    fun eachGameExtraBuildsItsGame() {
        assertTrue(open(Game.LETTERS).game is LettersGame)
        assertTrue(open(Game.NUMBERS).game is NumbersGame)
        assertTrue(open(Game.SHAPES).game is ShapesGame)
    }

    /** With the expansion file not mounted no game is built; libGDX still gets a listener, which it creates when its surface comes. */
    @Test
    fun withoutTheMountedExpansionFileTheEngineStillGetsAListener() {
        // Builds the main expansion file's name the way the downloader library does, from
        // ZipManager.MAIN_VERSION, so the unmount targets that file.
        val obb = Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, ZipManager.MAIN_VERSION))
        // Force-unmounts with an empty callback; the idle that follows runs anything the unmount
        // posted before the activity starts.
        ctx.getSystemService(StorageManager::class.java).unmountObb(obb, true, object : OnObbStateChangeListener() {})
        idle()
        val fragment = open(Game.LETTERS).supportFragmentManager.findFragmentByTag(GameActivity.GAME) as GameFragment
        // Calls create as libGDX would when its surface appears; the test has no assertion, so it
        // passes when this returns without throwing.
        fragment.applicationListener.create()
    }

    @Test
    fun infoShowsTheInfoDialogAndHomeReturnsToTheLauncher() {
        // A MainActivity is set up first so the home button's target exists.
        Launcher.track(Robolectric.buildActivity(MainActivity::class.java)).setup()
        val activity = open(Game.LETTERS)

        activity.findViewById<View>(R.id.activity_main_btn_info)!!.performClick()
        idle()
        // The dialog fragment's dialog exists only after the fragment has been shown, hence the
        // idle before this lookup.
        val info = activity.supportFragmentManager.findFragmentByTag(InfoDialog.TAG) as DialogFragment
        assertTrue(info.dialog!!.isShowing)

        activity.findViewById<View>(R.id.activity_main_btn_home)!!.performClick()
        // One click both starts MainActivity, read here from the shadow's started intents, and
        // finishes the game activity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun buyPremiumFromTheGameOpensTheSubscriptionView() {
        val activity = open(Game.LETTERS)
        (activity.game as LettersGame).listener.onBuyPremium(BuyPremiumEvent())
        // Runs whatever the listener posted to the main thread before the subscription view is
        // checked.
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subscription_letters)!!.visibility)
    }

    @Test
    fun aPurchaseReachesTheGame() {
        val activity = open(Game.LETTERS)
        val game = activity.game as LettersGame
        // Starts unpaid; buySubscription acts on the activity, and the idle lets the purchase
        // reach the game's isPremium flag.
        assertFalse(game.isPremium)

        buySubscription(activity)
        idle()
        assertTrue(game.isPremium)
    }

    /**
     * Absolute path inside the expansion file for a video name, e.g. "a" gives the path for
     * /gdx/video/a.m4v.
     */
    private fun videoPath(name: String) = ZipManager.getInstance(ctx).getFilePath("/gdx/video/$name.m4v")

    private val GameActivity.movie get() = supportFragmentManager.findFragmentByTag("VIDEO")!!

    /**
     * The scratch scene's end asks for the letter's video: it plays from the expansion file with the letter's voice
     * and the music while touches go nowhere; at its end the game is back and its drawing scene goes on.
     */
    @Test
    fun theVideoInterludeGivesTheGameBack() {
        val activity = open(Game.LETTERS)
        val game = activity.game as LettersGame
        // Checked first so that a failure points at the expansion setup, not at playback.
        assertTrue(File(videoPath("a")).isFile)
        // The returned list is read after the first frame, when it holds the players the activity
        // made for this video.
        val sounds = MovieDevice.prepare(videoPath("a"))
        var touches = 0
        // Counts touches on the game's view, the first child of the game fragment's container, so
        // blocked and delivered touches can be told apart.
        activity.findViewById<ViewGroup>(R.id.game_fragment)!!.getChildAt(0).setOnTouchListener { _, _ -> touches++; true }
        // dispatchTouchEvent returns true only if a view consumed the event; the listener above
        // returns true, so true means the game got the touch.
        fun touch() = activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 200f, 0))

        game.playDrawScene = false // as the scratch scene does when it asks for the video
        game.listener.onPlay(VideoEvent("a"))
        idle()
        val container = activity.findViewById<View>(R.id.video_fragment)!!
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(activity.movie.isVisible)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.activity_main_btn_home)!!.visibility)
        // While the video covers the game, a touch at (100, 200) is consumed by nothing.
        assertFalse(touch())

        MovieDevice.showFirstFrame(activity.movie)
        // Order matters: the letter's voice first, then the letters music.
        assertEquals(listOf(R.raw.a_voice, R.raw.letters_music), sounds.map { it.sourceResId })
        assertTrue(sounds.all { it.isReallyPlaying })
        assertEquals(View.VISIBLE, container.visibility)

        // Waits for the video's end, which hides the container.
        waitUntil { container.visibility == View.GONE }
        assertEquals(View.GONE, container.visibility)
        assertFalse(activity.movie.isAdded)
        // State.END means every player has been released.
        assertTrue(sounds.all { it.state == ShadowMediaPlayer.State.END })
        assertTrue(game.playDrawScene)
        assertTrue(touch())
        // Exactly 1: the blocked touch earlier did not reach the listener.
        assertEquals(1, touches)
    }

    /** Leaving the screen while the video is up gives the game back, so nothing is left blocked on return. */
    @Test
    fun leavingDuringTheVideoGivesTheGameBack() {
        // Keeps the controller so the activity can be paused and resumed while the video is up.
        val controller = launch(Game.LETTERS)
        val game = controller.get().game as LettersGame
        game.playDrawScene = false
        game.listener.onPlay(VideoEvent("a"))
        idle()
        // Pause and resume with the video showing; the container must hide and the flag come back
        // without the video having ended.
        controller.pause().resume()
        idle()
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.video_fragment)!!.visibility)
        assertTrue(game.playDrawScene)
    }

    /** The game asks for its videos from its own thread and the screen is left before each is up: each still comes and gives the game back. */
    @Test
    fun leavingJustAfterTheGameAsksForAVideo() {
        val controller = launch(Game.LETTERS)
        val game = controller.get().game as LettersGame
        val container = controller.get().findViewById<View>(R.id.video_fragment)!!
        for (name in listOf("a", "b")) {
            MovieDevice.prepare(videoPath(name))
            game.playDrawScene = false
            // onPlay runs on a new thread and join waits for it; pause and resume then happen
            // before any idle runs what the request queued.
            Thread { game.listener.onPlay(VideoEvent(name)) }.apply { start(); join() }
            controller.pause().resume()
            idle()
            // The video still comes up after resume, so its first frame can be shown.
            MovieDevice.showFirstFrame(controller.get().movie)
            waitUntil { container.visibility == View.GONE }
            assertTrue(game.playDrawScene)
        }
    }

    /** A number's video speaks the number's voice from the APK assets; in Britain the letter z is "zed". */
    @Test
    fun theVideosVoice() {
        val numbers = open(Game.NUMBERS)
        // Both paths are prepared at once; the list gets the number video's two players first,
        // which is why the letters check drops two.
        val sounds = MovieDevice.prepare(videoPath("07"), videoPath("z"))
        (numbers.game as NumbersGame).listener.onPlay(VideoEvent("07"))
        idle()
        MovieDevice.showFirstFrame(numbers.movie)
        assertEquals(2, sounds.size)
        assertTrue(sounds.all { it.isReallyPlaying })

        val locale = Locale.getDefault()
        // Set before the letters activity opens so it picks up the UK locale; the finally restores
        // the original for later tests.
        Locale.setDefault(Locale.UK)
        try {
            val letters = open(Game.LETTERS)
            (letters.game as LettersGame).listener.onPlay(VideoEvent("z"))
            idle()
            MovieDevice.showFirstFrame(letters.movie)
            val heard = sounds.drop(2).filter { it.isReallyPlaying }.map { it.sourceResId }
            assertEquals(listOf(R.raw.zed_voice, R.raw.letters_music), heard)
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** Leaving a letter's or number's scratch scene shows its cover picture from the expansion file. */
    @Test
    fun theCoverImageOfTheSceneIsShown() {
        // Each game is paired with a scene name: "a" for letters, the two-digit "07" for numbers.
        for ((game, name) in listOf(Game.LETTERS to "a", Game.NUMBERS to "07")) {
            val activity = open(game)
            // The listener types differ, so the runtime class decides whose listener receives
            // onPlayBack.
            val listener = activity.game
            (if (listener is NumbersGame) listener.listener else (listener as LettersGame).listener)
                .onPlayBack(VideoBackEvent(name))
            idle()
            // The game's name is the failure message, showing which game lost its picture.
            assertNotNull(game.name, activity.findViewById<ImageView>(R.id.image)!!.drawable)
        }
    }
}
