// Stand-in for the APK-expansion downloader library's
// com.google.android.vending.expansion.downloader.impl.DownloaderService (the library is not
// served). A download is allowed only after a licence check against the licence server; this
// stand-in's licence server refuses every check, so no download ever starts. When a main expansion
// file is already in the app's OBB folder, nothing is required.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

public class DownloaderService {
    private static final String TAG = "DownloaderService";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private DownloaderService() {}

    public static int startDownloadServiceIfRequired(Context context, String channelId,
                                                     PendingIntent notificationClient, byte[] salt,
                                                     String publicKey) {
        File[] files = new File(Helpers.getSaveFilePath(context)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().matches("main\\.\\d+\\."
                        + context.getPackageName().replace(".", "\\.") + "\\.obb")) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        // The licence server names the files to fetch; it refuses, so nothing is fetched.
        Log.w(TAG, "licence check for " + context.getPackageName() + ": NOT_LICENSED, no download started");
        return LVL_CHECK_REQUIRED;
    }
}
