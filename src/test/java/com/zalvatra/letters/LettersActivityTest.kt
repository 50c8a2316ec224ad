package com.zalvatra.letters

import android.content.Intent
import android.os.Looper
import android.view.View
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

/** The older twin of games.GameActivity, opened by its own intent, runs the letters game and its video interlude. */
@RunWith(RobolectricTestRunner::class)
class LettersActivityTest {
    @Test
    fun lettersRunWithTheirVideoInterlude() {
        val ctx = RuntimeEnvironment.getApplication()
        ExpansionFile.install(ctx)
        val intent = Intent(ctx, LettersActivity::class.java).putExtra(LettersActivity.GAME, "LETTERS")
        val activity = Robolectric.buildActivity(LettersActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val game = (activity.supportFragmentManager.findFragmentByTag(LettersActivity.GAME) as GameFragment)
            .applicationListener as LettersGame
        val sounds = MovieDevice.prepare(ZipManager.getInstance(ctx).getFilePath("/gdx/video/b.m4v"))

        game.playDrawScene = false
        game.listener.onPlay(VideoEvent("b"))
        shadowOf(Looper.getMainLooper()).idle()
        val container = activity.findViewById<View>(R.id.video_fragment)!!
        assertEquals(View.VISIBLE, container.visibility)
        MovieDevice.showFirstFrame(activity.supportFragmentManager.findFragmentByTag("VIDEO")!!)
        assertEquals(listOf(R.raw.b_voice, R.raw.letters_music), sounds.map { it.sourceResId })
        assertEquals(View.VISIBLE, container.visibility)

        waitUntil { container.visibility == View.GONE }
        assertEquals(View.GONE, container.visibility)
        assertTrue(game.playDrawScene)
    }
}
