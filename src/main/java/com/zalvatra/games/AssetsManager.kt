package com.zalvatra.games

import android.content.Context
import android.net.Uri
import com.zalvatra.common.expansion.ZipManager

class AssetsManager {
    companion object {
        private const val ALPHABET = "/gdx/"
        private fun getExpansionFile(path: String, ctx: Context): String {
            return ZipManager.getInstance(ctx).getFilePath(path)
        }

        fun getScreen(name: String, ctx: Context): Uri {
            // For example, name "cat" asks ZipManager for "/gdx/img/cat.jpg".
            return Uri.parse("file://" + getExpansionFile(ALPHABET + "img/" + name + ".jpg", ctx))
        }

        fun getScreenshot(name: String, ctx: Context): Uri {
            return Uri.parse(
                "file://" + getExpansionFile(
                    ALPHABET + "screenshots/" + name + ".jpg",
                    ctx
                )
            )
        }
    }
}
