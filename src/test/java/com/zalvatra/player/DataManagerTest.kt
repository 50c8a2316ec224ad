/*
 * Each test begins after the PlayerStart rule's first start, which leaves the episode list, the
 * objects list and some object pictures in place. The tests then run start.start() a second time,
 * stop start.server, or call DataManager directly. Results are read back through GameManager,
 * EpisodeUtils, UserPreferences and StorageUtils.
 */
package com.zalvatra.player

import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.EpisodeUtils
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.philip.GameManager
import com.zalvatra.testing.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start fetching from the content server stand-in, and DataManager's rules. */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    @get:Rule val start = PlayerStart()

    @Test
    fun startFetchesObjectsListThenNextStartMissingEpisodeImages() {
        // the rule's start: the objects list came, with the episode list and the objects' pictures
        assertEquals(99, EpisodeUtils.getEpisodes(UserPreferences.getEpisodes(start.app)).size)
        val objects = GameManager.getInstance(start.app).offlineObjects
        // Indices 1, 98 and 99 of offlineObjects must carry the names ball, object98 and object99.
        assertEquals(listOf("ball", "object98", "object99"), listOf(1, 98, 99).map { objects[it].name })
        assertTrue(StorageUtils.isEpisodeImageFileExistPng(start.app, "object99_icon"))
        // Episode 98's image is still absent after the first start; the second start.start() below
        // fetches it.
        assertFalse(StorageUtils.isEpisodeImageFileExist(start.app, "98"))

        start.start()
        // After the second start, images exist for 98 and 99, while 97 still has none.
        assertEquals(listOf(false, true, true), listOf(97, 98, 99).map { StorageUtils.isEpisodeImageFileExist(start.app, "$it") })
    }

    @Test
    fun startWithTheServerDownMergesTheObjectsListOfAnEarlierStart() {
        // With the server stopped, the objects list can only come from what the rule's start
        // stored, so object98 appearing shows the merge ran.
        start.server.stop()
        start.start()
        waitUntil { GameManager.getInstance(start.app).offlineObjects[98]?.name == "object98" }
    }

    @Test
    fun downloadShowsOnItsOwnEpisodeAndCountsAsActive() {
        val manager = DataManager.getInstance(start.app)
        manager.download("2")
        // Index 1 is episode "2": only its state becomes 1, while its neighbours stay 0.
        assertEquals(listOf(0, 1, 0), (0..2).map { manager.getVideoList().first[it].state.state })
        assertEquals(1, manager.getActiveDownloadsCount())
        // When the download ends, the state becomes 2 and the active count falls back to 0.
        waitUntil { manager.getVideoList().first[1].state.state == 2 }
        assertEquals(0, manager.getActiveDownloadsCount())
    }

    @Test
    fun downloadedVideosListEachEpisodeOnce() {
        val manager = DataManager.getInstance(start.app)
        // Three episodes are separated by ';' and only file 2 is on disk, yet 1, 2 and 3 are each
        // listed once.
        UserPreferences.setEpisodes(start.app, "A;B;C;")
        StorageUtils.getVideoFile(start.app, "2").writeText("episode")
        assertEquals(listOf(1, 2, 3), manager.downloadedVideos.map { it.number })

        UserPreferences.setEpisodes(start.app, (1..12).joinToString("") { "E$it;" })
        StorageUtils.getVideoFile(start.app, "12").writeText("episode")
        // Episodes 1 to 10 are listed without files, 11 has no file and is left out, and 12 joins
        // because its file was written.
        assertEquals((1..10).toList() + 12, manager.downloadedVideos.map { it.number })
    }
}
