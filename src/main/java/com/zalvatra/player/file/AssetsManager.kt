package com.zalvatra.player.file

import android.content.Context
import android.net.Uri
import android.util.Log

import com.zalvatra.common.expansion.ZipManager
import com.zalvatra.common.utils.StorageUtils

class AssetsManager {
    companion object {
        const val SCREENSHOT_FOLDER_ASSETS = "screenshot/"
        private const val SCREENSHOT_FOLDER = "player/screenshot/"
        private const val PHILIP_FOLDER = "player/philip/"
        private const val VIDEO_FOLDER = "player/video/"
        private const val PHILIP_FOLDER_ASSETS = "philip/"
        const val SPLASH = "splash"
        const val FREE = "free"
        const val PHILIP = "philip"

        /**
         * Delegates to the ZipManager instance for this context; the return type allows a null
         * Uri.
         */
        private fun getExpansionFile(path: String, ctx: Context): Uri? {
            return ZipManager.getInstance(ctx).getFileUri(path)
        }

        fun getScreenShot(episode: Int, ctx: Context): Uri {
            Log.d("AssetsManager", episode.toString())
            // For episode 5 this looks up `player/screenshot/5.webp` in the expansion file.
            return Uri.parse("file://" + getExpansionFile(SCREENSHOT_FOLDER+"$episode.webp", ctx))
        }

        fun getPhilipIconAsset(name: String, ctx: Context): Uri {
            // Points into the APK's assets folder directly, so no expansion lookup is made.
            return Uri.parse("file:///android_asset/${PHILIP_FOLDER_ASSETS}$name.webp")
        }

        fun getPhilipIcon(name: String, ctx: Context): Uri {
            return Uri.parse("file://" + getExpansionFile(PHILIP_FOLDER+"$name.webp", ctx))
        }

        fun getPhilipIconOnline(name: String, ctx: Context): Uri {
            // Uses the path StorageUtils gives for a downloaded PNG image of that name.
            return Uri.parse(StorageUtils.getPathToEpisodeImageItemPng(ctx, name))
        }

        fun getVideo(name: String, ctx: Context): Uri {
            return Uri.parse("file://" + getExpansionFile(VIDEO_FOLDER+"$name.mp4", ctx))
        }
    }
}
