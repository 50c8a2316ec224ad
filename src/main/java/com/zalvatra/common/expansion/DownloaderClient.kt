/*
 * Starts the expansion file download service for a context, with a notification whose
 * PendingIntent opens the given class. download() picks the notification channel, creating it
 * first on API 26 and later. It then builds the PendingIntent and hands the channel, the intent, a
 * fresh random salt and the public key to DownloaderService.
 */
package com.zalvatra.common.expansion

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.google.android.vending.expansion.downloader.impl.DownloaderService

import java.security.SecureRandom

class DownloaderClient(private val activity: Context, val className: Class<*>) {
    // You must use the public key belonging to your publisher account
    val BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

    private val RANDOM=SecureRandom()
    val channelId = "com.zalvatra.common.expansion.download"

    /**
     * Returns 16 new random bytes on each call, so each download request gets its own salt.
     */
    private fun getNextSalt(): ByteArray {
        val salt=ByteArray(16)
        RANDOM.nextBytes(salt)
        return salt
    }

    fun download(){
        var channelId = this.channelId
        // Notification channels exist only from API 26, so on older versions the constant ID is
        // passed unchanged.
        if(Build.VERSION.SDK_INT >= 26){
            channelId = createNotificationChannel().id
        }
        val intent = Intent(activity, className)
        intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is given
        // there, and older versions use FLAG_UPDATE_CURRENT.
        val pendingIntent = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
        else
            PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // In the expansion downloader library a zero result means no download is required, so any
        // other result shows the toast.
        if(DownloaderService.startDownloadServiceIfRequired(activity,
                        channelId, pendingIntent, getNextSalt(), BASE_64_ENCODED_PUBLIC_KEY) != 0){
            Toast.makeText(activity, "Download in process", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called on every download() from API 26 on, and NotificationManager accepts registering the
     * same channel ID again.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
                channelId,
                "Downloading resources",
                NotificationManager.IMPORTANCE_HIGH)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

        notificationManager.createNotificationChannel(channel)
        return channel
    }
}
