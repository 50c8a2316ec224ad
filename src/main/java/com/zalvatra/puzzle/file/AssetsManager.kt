package com.zalvatra.puzzle.file

import android.content.Context
import android.net.Uri
import com.zalvatra.common.expansion.ZipManager

/**
 * Maps bare media names to file URIs inside the expansion archive. Folder and extension are added
 * here, so callers pass only the name.
 */
class AssetsManager {
    companion object {
        private const val ANIM_FOLDER = "puzzle/animation/"
        private const val VIDEO_FOLDER = "puzzle/video/"
        private const val SOUND_FOLDER = "puzzle/sound/"
        private fun getExpansionFile(path: String, ctx: Context): Uri {
            return ZipManager.getInstance(ctx).getFileUri(path)
        }

        fun getImage(name: String, ctx: Context): Uri {
            val fileName = ANIM_FOLDER + name + ".jpg"
            return Uri.parse("file://" + getExpansionFile(fileName, ctx))
        }

        fun getVideo(name: String, ctx: Context): Uri {
            val fileName = VIDEO_FOLDER + name + ".m4v"
            return Uri.parse("file://" + getExpansionFile(fileName, ctx))
        }

        fun getSound(name: String, ctx: Context): Uri {
            val fileName = SOUND_FOLDER + name + ".mp3"
            return Uri.parse("file://" + getExpansionFile(fileName, ctx))
        }
    }
}
