/*
 * Tracks episode video downloads and reports their state to subscribed listeners. getInstance
 * initializes the single instance once with the application context, creating a
 * VideoServiceManager that reports to the shared downloadListener. download stores a StateHolder
 * in mActiveTasks under the given id and starts the service download; the listener callbacks
 * update that holder and call updateStates, which sends every tracked state to each
 * DownloadListener and drops entries that have reached the downloaded state. getVideoList builds
 * the episode list from preferences, and the id and item getters derive their results from it and
 * from the MP4 files on storage.
 */
package com.zalvatra.player

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.file.StateHolder
import com.zalvatra.common.utils.EpisodeUtils
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.amazon.ContentProgressListener
import com.zalvatra.player.api.ProgressListener
import com.zalvatra.player.api.VideoServiceManager
import com.zalvatra.player.network.CommunicationManager
import com.zalvatra.player.network.WakeLockService
import com.zalvatra.player.philip.GameManager
import com.zalvatra.player.service.CrashlyticsLog
import com.zalvatra.player.ui.list.core.DownloadListener
import com.zalvatra.player.ui.list.core.model.VideoItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@SuppressLint("StaticFieldLeak")
class DataManager private constructor() :
    CommunicationManager<StateHolder, ContentProgressListener> {
    /**
     * Set only by the first init call; most methods dereference it with !!, so they rely on
     * getInstance having run.
     */
    private var mApplicationContext: Context? = null

    var videoServiceManager: VideoServiceManager? = null
        private set

    /**
     * A copy-on-write list lets clients subscribe or unsubscribe while updateListeners is looping
     * over it.
     */
    private val mDownloadClients: MutableList<DownloadListener> = CopyOnWriteArrayList()
    /**
     * Keyed by the id passed to download; a concurrent map lets updateListeners remove entries
     * while updateStates iterates its keys.
     */
    private val mActiveTasks: MutableMap<String, StateHolder> = ConcurrentHashMap()

    // States: 0 = not downloaded, 1 = downloading, 2 = downloaded
    private val downloadListener = object : ProgressListener {
        // Reports full progress with done set, which onProgressUpdate does not write to the
        // holder, so the holder is marked downloaded here before updateStates notifies listeners
        // and drops it.
        override fun onSuccess(file: File, fileId: String) {
            Log.d(
                TAG,
                "Success: $fileId"
            )
            CrashlyticsLog.getInstance().log("Success: $fileId")

            onProgressUpdate(
                file.length(),
                file.length(), true, fileId,
            )
            mActiveTasks[fileId]?.let {
                it.state = StateHolder.STATE_DOWNLOADED
                it.bytesDownloaded = file.length()
                it.bytesTotal = file.length()
            }
            updateStates()
            remove(fileId)
            CrashlyticsLog.getInstance().logException("Success: $fileId")
        }

        // The holder goes back to the downloadable state with zero bytes, so listeners see the
        // episode as downloadable again before the entry is removed.
        override fun onError(videoId: String, errorMsg: String) {
            fireBaseLogError(errorMsg)

            mActiveTasks[videoId]?.let {
                it.state = StateHolder.STATE_DOWNLOAD
                it.bytesDownloaded = 0
                it.bytesTotal = 0
            }
            updateStates()
            remove(videoId)
            CrashlyticsLog.getInstance().logException(errorMsg)
        }

        // Only in-progress updates change the holder, but listeners are notified for done updates
        // too.
        override fun onProgressUpdate(
            totalBytesRead: Long,
            length: Long,
            done: Boolean,
            videoId: String,
        ) {
            mActiveTasks[videoId]?.let {
                if (!done) {
                    it.state = StateHolder.STATE_DOWNLOADING
                    it.bytesDownloaded = totalBytesRead
                    it.bytesTotal = length
                }
            }
            updateStates()
        }
    }

    /**
     * The instance is built on the first access to this holder, which happens through getInstance.
     */
    private object LazyHolder {
        val instance = DataManager()
    }

    /**
     * Returns items keyed by zero-based index plus a map from one-based file id to index; the
     * third title, index 2, gets fileId 3 and the entry "3" to 2.
     */
    fun getVideoList(): Pair<SparseArray<VideoItem>, Map<String?, Int>> {
        updateStates()
        val videoList = SparseArray<VideoItem>()
        val indexByFileId: MutableMap<String?, Int> = ConcurrentHashMap()
        val episodesTitles = EpisodeUtils.getEpisodes(UserPreferences.getEpisodes(mApplicationContext!!))

        episodesTitles.forEachIndexed { index, title ->

            val fileId = index + 1

            val fileName = GameManager.getInstance(mApplicationContext!!).getVideoFileName(index)
            // With no active task under that name, a fresh holder in the downloadable state is
            // used.
            val state =  mActiveTasks[fileName] ?: StateHolder(
                fileId.toString(),
                StateHolder.STATE_DOWNLOAD
            )
            // Either a stored MP4 or a non-empty stored path marks the item downloaded, overriding
            // any active state.
            if (StorageUtils.isMP4FileExist(mApplicationContext!!, fileId.toString())) {
                state.state = StateHolder.STATE_DOWNLOADED

            }

            val path = StorageUtils.getPathToVideoItem(mApplicationContext!!, fileId.toString())


            if (!TextUtils.isEmpty(path)) {
                state.state = StateHolder.STATE_DOWNLOADED
            }

            videoList.put(
                index,
                VideoItem(
                    fileId,
                    title,
                    state,
                    path
                )
            )
            indexByFileId[fileId.toString()] = index
        }

        return Pair(videoList, indexByFileId)
    }

    /**
     * For a list of five episodes, id 1 is added unconditionally and ids 2 to 5 are checked on
     * storage.
     */
    val downloadedVideoIds: ArrayList<Int>
        get() {
            updateStates()
            val videoList = getVideoList().first
            val downloads = ArrayList<Int>()
            // The first video is always available
            downloads.add(1)
            // The range is inclusive because ids run up to the list size; id 1 is already in.
            for (i in 2..videoList.size()) {
                if (StorageUtils.isMP4FileExist(mApplicationContext!!, i.toString())) {
                    downloads.add(i)
                }
            }
            return downloads
        }

    val downloadedVideos: ArrayList<VideoItem>
        get() {
            updateStates()
            val videoList: ArrayList<VideoItem> = ArrayList()
            val videos = getVideoList().first
            // The first ten indices that exist are listed whatever their state, then every later
            // episode with a stored MP4 is appended.
            for (i in 0 until minOf(10, videos.size())) {
                videoList.add(videos[i])
            }
            for (i in 10 until videos.size()) {
                // Files are looked up by the item's one-based number, not by its index.
                if (StorageUtils.isMP4FileExist(mApplicationContext!!, videos[i].number.toString())) {
                    videoList.add(videos[i])
                }
            }
            return videoList
        }

    private fun fireBaseLogError(errorMsg: String) {
        CrashlyticsLog.getInstance().log("error: $errorMsg")

    }

    /**
     * The given listener is not used; progress is reported through downloadListener.
     */
    override fun download(fileId: String, transferListener: ContentProgressListener?) {
        CrashlyticsLog.getInstance().log("download video with id $fileId")
        download(fileId)
    }

    fun download(id: String) {
        // The file name is used only for the log and the holder's name, while the task map key
        // stays the bare id.
        val fileName = "$id${StorageUtils.EXTENSION_MP4}"
        CrashlyticsLog.getInstance()
            .log("download video to $fileName")
        val state = StateHolder(fileName, StateHolder.STATE_DOWNLOADING)
        // An existing entry for the same id is replaced by this new holder.
        mActiveTasks[id] = state
        // Keeps the device awake and shows the downloading notification until no download is active
        mApplicationContext!!.startService(Intent(mApplicationContext, WakeLockService::class.java))
        videoServiceManager!!.download(id, downloadListener)
        updateStates()
    }

    override fun remove(fileName: String) {
        mActiveTasks.remove(fileName)
    }

    /**
     * Only the first call does any setup; later calls return the same instance and ignore their
     * context.
     */
    private fun init(context: Context): DataManager {
        if (mApplicationContext == null) {
            mApplicationContext = context.applicationContext
            videoServiceManager = mApplicationContext?.let {
                VideoServiceManager(
                    it,
                    downloadListener = downloadListener
                )
            }
            updateStates()
            updateEpisodeImages()
            videoServiceManager?.updateObjects()
        }
        return this
    }

    fun updateStates() {
        // Sends each tracked holder to the listeners, which may remove finished entries during
        // this loop.
        for (fileName in mActiveTasks.keys) {
            val transferState: StateHolder? = mActiveTasks[fileName]
            updateListeners(fileName, transferState!!)
        }
    }


    fun subscribeOnDownloadingEvents(downloadClient: DownloadListener) {
        mDownloadClients.add(downloadClient)
    }

    fun unSubscribeFromDownloadingEvents(downloadClient: DownloadListener) {
        mDownloadClients.remove(downloadClient)
    }

    /**
     * Returns null when startingFromFileId is above the list size; with ten episodes and a start
     * of 4, ids 4 to 10 are checked, while a start of 11 gives null.
     */
    fun getDownloadedVideoIds(startingFromFileId: Int): ArrayList<Int>? {
        updateStates()
        val videoList = getVideoList().first
        var downloaded: ArrayList<Int>? = null
        if (videoList.size() > startingFromFileId - 1) {
            downloaded = ArrayList()
            for (i in startingFromFileId..videoList.size()) {
                if (StorageUtils.isMP4FileExist(mApplicationContext!!, i.toString())) {
                    downloaded.add(i)
                }
            }
        }
        return downloaded
    }

    private fun updateListeners(fileName: String, transferObserver: StateHolder?) {
        // With no subscribers nothing is sent, and downloaded entries also stay in the task map.
        if (mDownloadClients.size == 0) {
            return
        }
        for (i in mDownloadClients.indices) {
            val client: DownloadListener? = mDownloadClients[i]
            client?.onStateChange(fileName, transferObserver)
        }
        // Finished downloads no longer need to be tracked
        if (transferObserver == null || transferObserver.state == StateHolder.STATE_DOWNLOADED) {
            remove(fileName)


        }
    }

    // Downloads missing episode images beyond those bundled with the app
    private fun updateEpisodeImages() {
        // Episode ids above LATEST_ASSET_IMAGE whose image file is missing are requested from the
        // service.
        if (mApplicationContext != null) {
            val episodesTitles = EpisodeUtils.getEpisodes(UserPreferences.getEpisodes(mApplicationContext!!))
            // Ids LATEST_ASSET_IMAGE + 1 up to the list size, the cards whose preview is not bundled.
            for (i in LATEST_ASSET_IMAGE + 1..episodesTitles.size) {
                if (!StorageUtils.isEpisodeImageFileExist(mApplicationContext!!, i.toString())) {
                    downloadEpisodeImage(i)
                }
            }
        }
    }

    private fun downloadEpisodeImage(i: Int) {
        videoServiceManager?.saveEpisodeImage(episodeId = i)
    }

    /**
     * Several interface queries return fixed values here: null lists, an empty name, zero paused
     * downloads.
     */
    override fun getActiveDownloads(): List<String>? {
        return null
    }

    override fun getActiveDownloadsCount(): Int {
        // Only holders in the downloading state count, so entries reset by onError are excluded.
        return mActiveTasks.values.count { it.state == StateHolder.STATE_DOWNLOADING }
    }

    override fun getById(id: Int): String? {
        return null
    }

    override fun getName(fileName: String): String {
        return ""
    }

    override fun getPausedDownloadsCount(): Int {
        return 0
    }

    override fun getWaitingDownloads(): List<String>? {
        return null
    }

    companion object {
        private val TAG: String = "DataManager"
        /**
         * Episode ids up to this value are not fetched by updateEpisodeImages.
         */
        val LATEST_ASSET_IMAGE = 97

        /**
         * Each call runs init, so the first caller's context is the one kept.
         */
        fun getInstance(context: Context): DataManager {
            return LazyHolder.instance.init(context)
        }
    }
}
