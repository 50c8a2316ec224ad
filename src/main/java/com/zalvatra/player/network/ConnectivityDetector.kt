package com.zalvatra.player.network

import android.content.Context

import com.zalvatra.common.utils.NetworkUtils

object ConnectivityDetector {
    /**
     * True when the device has a connected network, the same check the subscription screens use.
     */
    @JvmStatic
    fun isConnectedToInternet(ctx: Context): Boolean = NetworkUtils.isNetworkAvailable(ctx)
}
