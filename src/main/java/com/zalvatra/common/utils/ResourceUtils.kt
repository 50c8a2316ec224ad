package com.zalvatra.common.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.IOException

object ResourceUtils {
    private const val TAG = "ResourceUtils"

    /**
     * The whole asset at path as UTF-8 text.
     */
    fun loadJSONFromAsset(context: Context, path: String): String {
        return context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /**
     * The asset at path decoded as a bitmap, or null when it is missing or cannot be decoded.
     */
    fun getBitmapFromAssetsJPG(context: Context, path: String): Bitmap? {
        return try {
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            Log.e(TAG, "No image asset $path", e)
            null
        }
    }
}
