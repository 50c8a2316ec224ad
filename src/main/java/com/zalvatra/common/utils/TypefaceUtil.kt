package com.zalvatra.common.utils

import android.content.Context
import android.graphics.Typeface
import android.util.Log

object TypefaceUtil {
    private const val TAG = "TypefaceUtil"

    /**
     * Replaces the default typeface with the font at customFontFileNameInAssets, so views that
     * set no typeface of their own draw with it. A missing font or a refused swap is only logged.
     */
    fun overrideFont(context: Context, customFontFileNameInAssets: String) {
        try {
            val customFontTypeface = Typeface.createFromAsset(context.assets, customFontFileNameInAssets)
            for (name in arrayOf("DEFAULT", "SANS_SERIF")) {
                val defaultFontTypefaceField = Typeface::class.java.getDeclaredField(name)
                defaultFontTypefaceField.isAccessible = true
                defaultFontTypefaceField.set(null, customFontTypeface)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Can not set custom font $customFontFileNameInAssets instead of the default one", e)
        }
    }
}
