/*
 * Tests SharedPreferenceActivity's external-storage entries. A shadow of ContextImpl appends a
 * card directory, when one is set, to getExternalFilesDirs. With a mounted card, clicking the move
 * entry shows a ProgressDialog until the episode file has moved onto the card. With no card, both
 * the store and move entries are disabled.
 */
package com.zalvatra.player.subscription

import android.app.ProgressDialog
import android.os.Environment
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.ListView
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.testing.Launcher.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/** Preferences: moving the stored episodes to the SD card. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SharedPreferenceActivityTest.ShadowSdCardSlot::class])
class SharedPreferenceActivityTest {
    /** The device's removable SD card slot (Robolectric's devices have built-in storage only): the card, if one is in. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class ShadowSdCardSlot : ShadowContextImpl() {
        /**
         * Built-in storage comes first and the card last. A null card adds nothing, through
         * listOfNotNull.
         */
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File?> =
            arrayOf(*super.getExternalFilesDirs(type)) + listOfNotNull(card)

        companion object {
            // Held in the companion, so every ContextImpl shadow in the run sees it. The test
            // therefore resets it in finally.
            var card: File? = null
        }
    }

    private fun preferences(): PreferenceFragment {
        // setup runs create through visible, so the fragment's view and list exist when they are
        // read.
        val activity = Robolectric.buildActivity(SharedPreferenceActivity::class.java).setup().get()
        // The preference fragment sits in android.R.id.content of the framework FragmentManager,
        // not the support one.
        return activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    /**
     * Preferences are found by the string resource that serves as their key.
     */
    private fun PreferenceFragment.entry(key: Int): Preference = findPreference(getString(key))

    @Test
    fun withAnSdCardMoveRunsBehindAProgressDialog() {
        val card = Files.createTempDirectory("sdcard").toFile()
        // The temporary directory is reported as mounted, so it passes as usable storage.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED)
        ShadowSdCardSlot.card = card
        try {
            val app = RuntimeEnvironment.getApplication()
            // A file for episode 42 in built-in storage, which the move must carry over.
            val episode = StorageUtils.getVideoFile(app, "42").apply { writeText("episode") }
            val fragment = preferences()
            val list = fragment.view!!.findViewById<ListView>(android.R.id.list)
            val move = fragment.entry(R.string.preference_key_move_external)
            // The click goes through the ListView like a user tap, at the position whose adapter
            // item is the move preference.
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == move }, 0)

            val progress = ShadowDialog.getLatestDialog() as ProgressDialog
            assertTrue(progress.isShowing)
            // At most 250 rounds of 20 ms, about 5 s. Real time passes between looper runs, for
            // work done outside the main looper, until the dialog closes.
            for (i in 1..250) {
                if (!progress.isShowing) break
                Thread.sleep(20)
                idle()
            }
            assertFalse(progress.isShowing)
            assertFalse(episode.exists())
            // The old file is gone, and the episode's path now lies under the card.
            assertTrue(StorageUtils.getPathToVideoItem(app, "42")!!.startsWith(card.path))
        } finally {
            // Reset even when an assertion fails, so later tests see no card.
            ShadowSdCardSlot.card = null
        }
    }

    @Test
    fun withoutAnSdCardBothEntriesAreDisabled() {
        val fragment = preferences()
        // Both entries are checked, store and move alike.
        for (key in listOf(R.string.preference_key_store_external, R.string.preference_key_move_external)) {
            assertEquals(false, fragment.entry(key).isEnabled)
        }
    }
}
