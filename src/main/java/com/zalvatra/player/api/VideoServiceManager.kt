package com.zalvatra.player.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.zalvatra.common.UserPreferences
import com.zalvatra.common.utils.StorageUtils
import com.zalvatra.player.R
import com.zalvatra.player.encrypt.EncryptedFileDataSource
import com.zalvatra.player.event.ImageLoadedEvent
import com.zalvatra.player.event.ShowErrorEvent
import com.zalvatra.player.event.UpdateItemsEvent
import com.zalvatra.player.philip.PhilipDataManager

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Retrofit

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.Security
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client of the content server (VideoService): downloads episodes into the storage StorageUtils
 * reads, fetches the objects list and the images of episodes and objects.
 *
 * Network and file work runs on worker threads; listeners and the objects merge are called on the
 * main thread.
 */
class VideoServiceManager(ctx: Context, private val downloadListener: ProgressListener) {

    private val context: Context = ctx.applicationContext

    private val service: VideoService = Retrofit.Builder()
        .baseUrl(context.getString(R.string.content_server_url))
        .build()
        .create(VideoService::class.java)

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Downloads episode id (v2/episodes/{id}) to StorageUtils.getVideoFile(id), continuing a
     * download that was cut off from where its temporary file ends. The episode is encrypted on
     * the way unless its name ends with StorageUtils.EXTENSION_MP4. The listener (by default the one
     * given at construction) hears progress, success or the error, with the bare id, on the main
     * thread; a failure also posts ShowErrorEvent.
     */
    fun download(id: String, listener: ProgressListener = downloadListener) {
        executor.execute {
            try {
                val file = downloadEpisode(id, listener)
                mainHandler.post { listener.onSuccess(file, id) }
            } catch (e: Exception) {
                Log.e(TAG, "download $id", e)
                val message = e.message ?: e.toString()
                mainHandler.post {
                    listener.onError(id, message)
                    EventBus.getDefault().post(ShowErrorEvent(context.getString(R.string.player_download_error)))
                }
            }
        }
    }

    private fun downloadEpisode(id: String, listener: ProgressListener): File {
        val tmpFile = StorageUtils.getTmpVideoFile(context, id)
        val resumeFrom = if (tmpFile.isFile) tmpFile.length() else 0L
        val token = context.getString(R.string.content_server_token)
        val call = if (resumeFrom > 0) service.getEpisode(id, token, "bytes=$resumeFrom-")
        else service.getEpisode(id, token)
        val response = call.execute()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            response.errorBody()?.close()
            // A refused range starts the next try from the beginning.
            if (resumeFrom > 0) tmpFile.delete()
            throw IOException("HTTP ${response.code()} ${response.message()}")
        }
        // 206 continues the temporary file; a full answer starts it again.
        val start = if (response.code() == HTTP_PARTIAL_CONTENT) resumeFrom else 0L
        val total = if (body.contentLength() >= 0) start + body.contentLength() else -1L

        val cipher = if (id.endsWith(StorageUtils.EXTENSION_MP4)) null else encryptingCipher(start)
        body.use {
            FileOutputStream(tmpFile, start > 0).use { output ->
                val input = body.byteStream()
                val buffer = ByteArray(BUFFER_SIZE)
                var written = start
                var lastPercent = -1L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    if (cipher != null) {
                        cipher.update(buffer, 0, read, buffer, 0)
                    }
                    output.write(buffer, 0, read)
                    written += read
                    val percent = if (total > 0) written * 100 / total else written
                    if (percent != lastPercent) {
                        lastPercent = percent
                        val progress = written
                        mainHandler.post { listener.onProgressUpdate(progress, total, false, id) }
                    }
                }
            }
        }
        val file = StorageUtils.getVideoFile(context, id)
        file.delete()
        if (!tmpFile.renameTo(file)) {
            throw IOException("Unable to store $file")
        }
        return file
    }

    /**
     * A cipher that encrypts the episode from byte position start on, with the install's key and
     * IV, so that EncryptedFileDataSource can read it back.
     */
    private fun encryptingCipher(start: Long): Cipher {
        val keys = UserPreferences.getVideoKeys(context)
        val cipher = Cipher.getInstance(StorageUtils.AES_TRANSFORMATION)
        EncryptedFileDataSource.initCipherAt(
            cipher, Cipher.ENCRYPT_MODE,
            SecretKeySpec(keys.first, StorageUtils.AES_ALGORITHM), IvParameterSpec(keys.second), start
        )
        return cipher
    }

    /**
     * Fetches the objects list (v2/episodes.json), stores it, and merges it: the episode list,
     * the missing object images and the online objects (PhilipDataManager). A failed fetch merges
     * the list stored by an earlier start instead.
     */
    fun updateObjects() {
        executor.execute {
            val objects = try {
                val response = service.getObjects().execute()
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    response.errorBody()?.close()
                    throw IOException("HTTP ${response.code()} ${response.message()}")
                }
                body.use { it.string() }
            } catch (e: Exception) {
                Log.e(TAG, "updateObjects", e)
                null
            }
            mainHandler.post {
                if (objects != null) PhilipDataManager.saveToPreferences(context, objects)
                if (UserPreferences.getPhilips(context).isNotEmpty()) {
                    PhilipDataManager.loadMissingObjects(context, this)
                    EventBus.getDefault().post(UpdateItemsEvent())
                }
            }
        }
    }

    /**
     * Stores the episode list: the episode ids joined with ';'.
     */
    fun updateEpisodes(episodes: String) {
        UserPreferences.setEpisodes(context, episodes)
    }

    /**
     * Fetches the preview of an episode that the app does not bundle (list/pic/bg/{id}.jpg) and
     * posts ImageLoadedEvent once it is stored.
     */
    fun saveEpisodeImage(episodeId: Int) {
        saveImage(service.getEpisodeImage(date(), "$episodeId.jpg"),
            StorageUtils.getFileImageItem(context, episodeId.toString()), ImageLoadedEvent(episodeId))
    }

    /**
     * Fetches the picture of an online object (list/pic/object/video/{name}.png) and posts
     * UpdateItemsEvent once it is stored.
     */
    fun saveObjectImage(name: String) {
        saveImage(service.getObjectImage(date(), name),
            File(StorageUtils.getPathToEpisodeImageItemPng(context, name)), UpdateItemsEvent())
    }

    /**
     * Fetches the icon of an online object (list/pic/object/icon/{name}.png, name ending in
     * "_icon") and posts UpdateItemsEvent once it is stored.
     */
    fun saveObjectIcon(name: String) {
        saveImage(service.getObjectIcon(date(), name),
            File(StorageUtils.getPathToEpisodeImageItemPng(context, name)), UpdateItemsEvent())
    }

    private fun saveImage(call: Call<ResponseBody>, file: File, event: Any) {
        executor.execute {
            try {
                val response = call.execute()
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    response.errorBody()?.close()
                    throw IOException("HTTP ${response.code()} ${response.message()}")
                }
                // Written beside the target and renamed, so a half-written image is never read.
                val tmpFile = File(file.path + ".tmp")
                body.use { FileOutputStream(tmpFile).use { output -> it.byteStream().copyTo(output) } }
                if (!tmpFile.renameTo(file)) {
                    throw IOException("Unable to store $file")
                }
                EventBus.getDefault().post(event)
            } catch (e: Exception) {
                Log.e(TAG, "save image $file", e)
            }
        }
    }

    /**
     * The date sent in the "x" header.
     */
    private fun date(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    companion object {
        private const val TAG = "VideoServiceManager"
        private const val BUFFER_SIZE = 16 * 1024
        private const val HTTP_PARTIAL_CONTENT = 206

        /**
         * Logs the security providers the connections to the content server use. Google Play
         * services' provider installer is not part of this build, so the platform's providers
         * stay as they are.
         */
        fun updateAndroidSecurityProvider(activity: Activity) {
            Log.d(TAG, "${activity.localClassName}: security providers " +
                Security.getProviders().joinToString { it.name })
        }
    }
}
