/*
 * Reports whether the device currently has a connected network, by asking the system connectivity
 * service.
 */
package com.zalvatra.common.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * True when the active network is connected.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, and comparing null with true gives
        // false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
