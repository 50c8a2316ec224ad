/*
 * Process-wide singleton whose log writes messages to Android's error log under a fixed tag, but
 * only after enableDebugMode has been called. Debug mode starts off and cannot be switched back
 * off.
 */
package com.zalvatra.player.service;

import android.util.Log;

public class CrashlyticsLog {

    private String key;
    private boolean debugMode = false;

    private CrashlyticsLog() {
    }


    private static final CrashlyticsLog ourInstance = new CrashlyticsLog();

    public static CrashlyticsLog getInstance() {
        return ourInstance;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void enableDebugMode() {
        this.debugMode = true;
    }

    public void log(String message) {
        if (debugMode) {
            Log.e("TO CHECK", message);
        }

    }

    public void logException(Throwable throwable) {

    }

    public void logException(String message) {

    }
}
