/*
 * Runs SplashActivity under Robolectric and advances the main looper five seconds, so the splash
 * can finish. It then checks that MainActivity is started and the splash finishes, also after a
 * trip to the home screen. It also checks the default font and that back is ignored on both
 * screens. Each controller goes through Launcher.track, so @After can close it.
 */
package com.zalvatra.player.subscription

import android.graphics.Typeface
import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import com.zalvatra.testing.Launcher
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The start: the app's font, then the launcher activity plays the splash video, then opens the parallax launcher. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @After
    fun close() = Launcher.closeAll()

    @Test
    fun splashVideoEndsInTheLauncher() {
        val splash = Launcher.track(Robolectric.buildActivity(SplashActivity::class.java)).setup().get()
        // App.onCreate made the app's font the default one
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("TypefaceUtil"))
        // Compared by equality with a typeface loaded from the same asset file.
        assertEquals(Typeface.createFromAsset(splash.assets, "fonts/Quicksand-Bold.ttf"), Typeface.DEFAULT)
        // Five seconds of looper time covers the splash video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // MainActivity is built from the very intent the splash sent.
        val main = Launcher.track(Robolectric.buildActivity(MainActivity::class.java, next)).setup().get()
        assertTrue(main.supportFragmentManager.fragments.isNotEmpty())
    }

    @Test
    fun splashLeftForTheHomeScreenGoesOnOnReturn() {
        val splash = Launcher.track(Robolectric.buildActivity(SplashActivity::class.java)).setup()
        // Pause and stop as the home button does, then restart and resume on return.
        splash.pause().stop()
        splash.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(MainActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun backDoesNothingOnTheSplashOrTheLauncher() {
        for (screen in listOf(Launcher.track(Robolectric.buildActivity(SplashActivity::class.java)).setup().get(),
                Launcher.track(Robolectric.buildActivity(MainActivity::class.java)).setup().get())) {
            // Both down and up are sent, as in a real key press, and neither screen begins
            // finishing.
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            assertFalse(screen.isFinishing)
        }
    }
}
