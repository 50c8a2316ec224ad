/*
 * Uses the PlayerStart rule's prepared app to open PlayerActivity. The first test collects object
 * 1 through GameManager and sets up the launcher. It then checks the episode list, the object
 * strip, the background music, the zoom toggle and the home button. The second test drives
 * PlayListDialog through select-all, clear, picking, shuffle and play. Launcher.closeAll runs
 * after each test.
 */
package com.zalvatra.player.ui

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvatra.common.UserPreferences
import com.zalvatra.player.R
import com.zalvatra.player.philip.GameManager
import com.zalvatra.player.subscription.MainActivity
import com.zalvatra.player.ui.view.playlist.PlayListDialog
import com.zalvatra.testing.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** PlayerActivity: the episode list and its toolbar, the playlist dialog. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val start = PlayerStart()

    @After
    fun close() = Launcher.closeAll()

    @Test
    fun listsEpisodesZoomsShowsCollectedObjectPlaysMusicAndGoesHome() {
        // Opened before the list is built, so episode 1's slot in the strip shows the object.
        GameManager.getInstance(start.app).openItem(1)
        // The launcher is set up before the create listener is set, so its own music player is not
        // collected.
        Launcher.track(Robolectric.buildActivity(MainActivity::class.java)).setup()
        val music = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> music.add(player) }
        val controller = Robolectric.buildActivity(PlayerActivity::class.java).setup()
        val player = controller.get()

        val list = player.supportFragmentManager.findFragmentById(R.id.video_list_fragment)!!.requireView() as RecyclerView
        // One card for each of the 99 episodes.
        assertEquals(99, list.adapter!!.itemCount)
        // Position 1 holds the second episode.
        assertEquals("EPISODE 2", episodeCard(player, 1).findViewById<TextView>(R.id.video_item_title).text.toString())
        // the strip: episode 1's object is collected, episode 2's still a question mark
        val questionMark = R.drawable.question_mark_icon
        assertNotEquals(questionMark, shadowOf(player.findViewById<ImageView>(R.id.centerItem).drawable).createdFromResId)
        assertEquals(questionMark, shadowOf(player.findViewById<ImageView>(R.id.rightItem).drawable).createdFromResId)
        // single() also checks that exactly one player was created.
        assertTrue(music.single().isPlaying)

        // The zoom button toggles: the first tap gives two columns and hides the strip, and the
        // second tap goes back to one.
        tap(player.findViewById(R.id.activity_main_btn_zoom))
        // A second of looper time lets the zoom change settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(2, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, player.findViewById<View>(R.id.rootItems).visibility)
        tap(player.findViewById(R.id.activity_main_btn_zoom))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1, (list.layoutManager as GridLayoutManager).spanCount)

        tap(player.findViewById(R.id.activity_main_btn_home))
        assertEquals(MainActivity::class.java.name, shadowOf(player).nextStartedActivity.component!!.className)
        assertTrue(player.isFinishing)
        // Destroying the activity must leave its music player in END.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music.single()).state)
    }

    @Test
    fun playlistSelectsAllClearsPicksShufflesAndPlays() {
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        tap(player.findViewById(R.id.activity_main_btn_play_list))
        // The dialog is found by its TAG after the toolbar tap.
        val dialog = player.supportFragmentManager.findFragmentByTag(PlayListDialog.TAG) as PlayListDialog
        val items = dialog.requireView().findViewById<ListView>(R.id.dlg_play_list_items)
        val all = dialog.requireView().findViewById<View>(R.id.dlg_play_list_clear)
        // the first ten episodes, whether downloaded or not
        assertEquals((1..10).toList(), (0 until items.count).map { items.getItemIdAtPosition(it).toInt() })

        // dlg_play_list_clear toggles: the first tap checks all ten rows, the second unchecks
        // them.
        tap(all)
        assertEquals(10, items.checkedItemCount)
        tap(all)
        assertEquals(0, items.checkedItemCount)
        // Rows 2 and 4 carry ids 3 and 5 (position + 1), which become the stored playlist.
        for (position in listOf(2, 4)) items.performItemClick(items.getChildAt(position), position, position + 1L)
        assertEquals(listOf(3, 5), UserPreferences.getPlaylistIds(start.app))

        tap(dialog.requireView().findViewById(R.id.dlg_play_list_shuffle))
        // After the shuffle, the first two rows hold 3 and 5 in some order.
        assertEquals(setOf(3, 5), (0..1).map { items.getItemIdAtPosition(it).toInt() }.toSet())

        tap(dialog.requireView().findViewById(R.id.dlg_play_list_play))
        val intent = shadowOf(player).nextStartedActivity
        assertEquals(VideoPlayerActivity.ACTION_PLAY_LIST, intent.action)
        assertEquals(setOf(3, 5), intent.getIntegerArrayListExtra(VideoPlayerActivity.KEY_ARRAY_INT_ITEMS)!!.toSet())
        // After play, the dialog is being removed or already gone.
        assertTrue(dialog.isRemoving || !dialog.isAdded)
    }
}
