package com.zalvatra.puzzle

import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalvatra.common.UserPreferences
import com.zalvatra.testing.ExpansionFile
import com.zalvatra.testing.Sounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration

/** The puzzle game screen (puzzle.GameActivity), opened from the animal list with the expansion file mounted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class GameActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sounds: Sounds

    @Before
    fun mountExpansionFile() {
        ExpansionFile.install(app)
        sounds = Sounds(app)
        ShadowChoreographer.setPaused(true) // frames come only as idle() moves the clock
    }

    @Test
    fun thumbnailZoomsIdleVideoEndsInPuzzleSolvedWithVictory() {
        val game = openCat(subscriber = false)
        val thumbnail = game.findViewById<ImageView>(R.id.video_player_thumbnail)
        idle(20)
        assertTrue(thumbnail.scaleX < 1f)
        assertEquals(listOf("open"), sounds.playing())
        assertEquals(View.GONE, game.findViewById<View>(R.id.activity_game_btn_next).visibility)
        idle(600)
        assertEquals(1f, thumbnail.scaleX)
        assertEquals(View.GONE, thumbnail.visibility)
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.iv_frame).visibility) // the idle video plays

        idle(4000) // idle, blink, idle, blink
        val grid = game.findViewById<GridView>(R.id.puzzleHolder)
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(listOf("puzzle_start"), sounds.playing())
        idle(300)
        val tiles = (0 until 6).map { grid.getChildAt(it) }
        tiles.forEach { assertTrue(it.rotation in listOf(90f, 180f, 270f)) }
        tiles.forEachIndexed { position, tile ->
            while (tile.rotation % 360f != 0f) {
                grid.performItemClick(tile, position, position.toLong())
                assertEquals(listOf("rotate"), sounds.playing())
                idle(350)
            }
            if (position < 5) assertEquals(listOf("done"), sounds.playing())
        }
        assertEquals(View.GONE, grid.visibility)
        assertTrue(sounds.playing().single().startsWith("victoty_"))
        idle(Sounds.DURATION_MS.toLong()) // the victory sound ends: the animal's effect sound follows
        assertEquals(listOf("cat_effect_sound"), sounds.playing())
        assertEquals(emptyList<String>(), sounds.ended()) // each sound that ended was released when the next came
    }

    @Test
    fun clipButtonsStartNextAndBack() {
        val game = openCat(subscriber = true)
        idle(600)
        for ((button, clip) in listOf(R.id.activity_game_btn_voice to "voice", R.id.activity_game_btn_feed to "food",
                R.id.activity_game_btn_play to "action")) {
            game.findViewById<View>(button).performClick()
            idle(50)
            assertEquals(listOf("cat_${clip}_sound"), sounds.playing())
            idle(1000)
            assertEquals(listOf("cat_expectation_passive_sound"), sounds.playing())
        }

        val grid = game.findViewById<GridView>(R.id.puzzleHolder)
        val start = game.findViewById<View>(R.id.start_holder_puzzle)
        start.performClick()
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(View.GONE, start.visibility)

        game.findViewById<View>(R.id.activity_game_btn_next).performClick()
        idle(1200) // buttons up, the pictures slide: 500 ms each
        assertEquals(View.INVISIBLE, grid.visibility)
        assertEquals(View.VISIBLE, start.visibility)
        game.findViewById<View>(R.id.activity_game_btn_voice).performClick()
        idle(50)
        assertEquals(listOf("chicken_voice_sound"), sounds.playing())

        game.findViewById<View>(R.id.activity_game_btn_home).performClick()
        idle(2000) // buttons up, thumbnail fades in, shrinks to the tile: 500 ms each
        assertTrue(game.findViewById<ImageView>(R.id.video_player_thumbnail).scaleX < 1f)
        assertTrue(game.isFinishing)
    }

    /** A sound that cannot be played (MediaPlayer.create gives null) is skipped, and the next one plays. */
    @Test
    fun anUnplayableSoundIsSkipped() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.open}"), IOException("unplayable"))
        openCat(subscriber = false)
        idle(600)
        assertEquals(emptyList<String>(), sounds.playing())
        idle(4000) // the idle video ends: the puzzle starts with its sound
        assertEquals(listOf("puzzle_start"), sounds.playing())
    }

    /** The list saves its first frames in the background; then a tap on the cat opens the game screen. */
    private fun openCat(subscriber: Boolean): GameActivity {
        val controller = Robolectric.buildActivity(PuzzleActivity::class.java).setup()
        val list = controller.get()
        val deadline = System.currentTimeMillis() + 20000
        while (!File(app.filesDir, "sheep.jpg").exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        idle(100)
        list.findViewById<RecyclerView>(R.id.video_list_fragment).getChildAt(0) // the <fragment> tag's id names the list
            .findViewById<View>(R.id.video_item_image_view).performClick()
        controller.pause() // under the translucent game screen
        UserPreferences.setSubscribed(app, subscriber) // as a purchase stores it; the stand-in's unpaid answer comes later
        return Robolectric.buildActivity(GameActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    /** Moves the clock in 10 ms steps, each running the frames and messages that come due. */
    private fun idle(ms: Long) = repeat(((ms + 9) / 10).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
}
