/*
 * Initializes the ZipManager and DataManager singletons, applies the Quicksand-Bold font asset
 * through TypefaceUtil and sets the Philip flag when the process starts, all before calling
 * super.onCreate.
 */
package com.zalvatra.player.subscription

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.zalvatra.common.UserPreferences
import com.zalvatra.common.expansion.ZipManager
import com.zalvatra.common.utils.TypefaceUtil
import com.zalvatra.player.DataManager

class App : Application() {
    override fun onCreate() {
        ZipManager.getInstance(this)
        TypefaceUtil.overrideFont(applicationContext, "fonts/Quicksand-Bold.ttf")
        UserPreferences.setShowPhilip(this, true)
        DataManager.getInstance(this)
        super.onCreate()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex is installed once the base context exists.
        MultiDex.install(this)
    }
}
