package com.zalvatra.common.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.Environment
import android.util.Log

import androidx.core.content.ContextCompat

import com.zalvatra.common.UserPreferences
import com.zalvatra.player.event.MovingEvent
import com.zalvatra.puzzle.utils.StoragePuzzleUtils

import org.greenrobot.eventbus.EventBus

import java.io.File

/**
 * Where the app keeps what it stores: downloaded episodes (in the app's internal files, or on the
 * SD card when the STORE_EXTERNAL preference asks for it), episode and object images, and the
 * expansion file.
 *
 * An episode is stored under its id: a file named with EXTENSION_MP4 is a plain MP4, a file named
 * by the bare id is encrypted with AES_TRANSFORMATION (the install's key and IV,
 * UserPreferences.getVideoKeys). A download in progress is kept as "<id>.tmp" beside it.
 */
object StorageUtils {
    private const val TAG = "StorageUtils"

    const val AES_ALGORITHM = "AES"
    /**
     * A stream mode: the counter for any byte offset can be computed, so a reader can start
     * decrypting anywhere in the file (the player seeks) and a download can resume.
     */
    const val AES_TRANSFORMATION = "AES/CTR/NoPadding"
    const val EXTENSION_MP4 = ".mp4"
    private const val EXTENSION_TMP = ".tmp"
    private const val EXTENSION_PNG = ".png"
    private const val EXTENSION_IMAGE = ".jpg"

    private const val VIDEO_FOLDER = "video"
    private const val IMAGE_FOLDER = "images"

    /**
     * Free space the expansion file download asks for.
     */
    private const val REQUIRED_FREE_SPACE = 500L * 1024 * 1024

    /**
     * The id of the resource named resName among the fields of an R class (for example R.raw),
     * or -1 when there is none.
     */
    fun getResId(resName: String, c: Class<*>): Int = StoragePuzzleUtils.getResId(resName, c)

    fun getPathToObbItem(ctx: Context, fileName: String): String = File(ctx.obbDir, fileName).absolutePath

    // Episode and object images

    private fun getImageDir(ctx: Context): File = File(ctx.filesDir, IMAGE_FOLDER).apply { mkdirs() }

    fun getPathToEpisodeImageItemPng(ctx: Context, name: String): String =
        File(getImageDir(ctx), name + EXTENSION_PNG).absolutePath

    fun getFileImageItem(ctx: Context, id: String): File = File(getImageDir(ctx), id + EXTENSION_IMAGE)

    fun isEpisodeImageFileExist(ctx: Context, id: String): Boolean = getFileImageItem(ctx, id).exists()

    fun isEpisodeImageFileExistPng(ctx: Context, name: String): Boolean =
        File(getPathToEpisodeImageItemPng(ctx, name)).exists()

    // Episodes

    /**
     * The app's folder on a removable SD card, or null when there is none mounted.
     */
    private fun getSDCardDir(ctx: Context): File? {
        val dirs = ContextCompat.getExternalFilesDirs(ctx, null)
        // The first entry is the primary (built-in) storage; removable ones follow it.
        return dirs.drop(1).firstOrNull {
            it != null && Environment.MEDIA_MOUNTED == Environment.getStorageState(it)
        }
    }

    private fun getInternalVideoDir(ctx: Context): File = File(ctx.filesDir, VIDEO_FOLDER)

    private fun getVideoDirs(ctx: Context): List<File> =
        listOfNotNull(getSDCardDir(ctx)?.let { File(it, VIDEO_FOLDER) }, getInternalVideoDir(ctx))

    /**
     * The folder a new download goes to.
     */
    private fun getDownloadDir(ctx: Context): File {
        val sdCard = getSDCardDir(ctx)
        val dir = if (shouldStoreExternal(ctx) && sdCard != null) File(sdCard, VIDEO_FOLDER)
        else getInternalVideoDir(ctx)
        dir.mkdirs()
        return dir
    }

    /**
     * Where a download of the episode stored under name is written once complete.
     */
    fun getVideoFile(ctx: Context, name: String): File = File(getDownloadDir(ctx), name)

    /**
     * Where a download of the episode stored under name is written while in progress.
     */
    fun getTmpVideoFile(ctx: Context, name: String): File = File(getDownloadDir(ctx), name + EXTENSION_TMP)

    /**
     * The path of the stored episode, encrypted or plain, or null when it is not stored.
     */
    fun getPathToVideoItem(ctx: Context, id: String): String? {
        for (dir in getVideoDirs(ctx)) {
            for (name in listOf(id, id + EXTENSION_MP4)) {
                val file = File(dir, name)
                if (file.isFile) return file.absolutePath
            }
        }
        return null
    }

    fun isMP4FileExist(ctx: Context, id: String): Boolean = getPathToVideoItem(ctx, id) != null

    fun deleteMP4File(ctx: Context, id: String) {
        for (dir in getVideoDirs(ctx)) {
            File(dir, id).delete()
            File(dir, id + EXTENSION_MP4).delete()
        }
    }

    fun deleteTmpMP4File(ctx: Context, id: String) {
        for (dir in getVideoDirs(ctx)) {
            File(dir, id + EXTENSION_TMP).delete()
        }
    }

    fun shouldStoreExternal(ctx: Context): Boolean = UserPreferences.storeExternal(ctx)

    fun canStoreSDCard(ctx: Context): Boolean = getSDCardDir(ctx) != null

    /**
     * Whether the internal storage (or the SD card, when external) has room for the expansion
     * file.
     */
    fun isMemorySizeAvailableAndroid(ctx: Context, external: Boolean): Boolean {
        val dir = if (external) getSDCardDir(ctx) else ctx.filesDir
        return dir != null && dir.usableSpace >= REQUIRED_FREE_SPACE
    }

    /**
     * Moves the stored episodes from internal storage to the SD card on a worker thread, then
     * dismisses the dialog. Downloads in progress stay where they are.
     */
    fun moveAllExternal(activity: Activity, progressDialog: ProgressDialog) {
        val ctx = activity.applicationContext
        Thread {
            val sdCard = getSDCardDir(ctx)
            val files = getInternalVideoDir(ctx).listFiles()
            if (sdCard != null && files != null) {
                val target = File(sdCard, VIDEO_FOLDER)
                target.mkdirs()
                for (file in files) {
                    if (file.name.endsWith(EXTENSION_TMP)) continue
                    EventBus.getDefault().post(MovingEvent(true, file.name))
                    try {
                        file.copyTo(File(target, file.name), true)
                        file.delete()
                    } catch (e: Exception) {
                        Log.e(TAG, "Unable to move ${file.name}", e)
                    }
                    EventBus.getDefault().post(MovingEvent(false, file.name))
                }
            }
            activity.runOnUiThread { progressDialog.dismiss() }
        }.start()
    }
}
