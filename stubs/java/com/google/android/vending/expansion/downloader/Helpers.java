// Stand-in for the APK-expansion downloader library's
// com.google.android.vending.expansion.downloader.Helpers (the library is not served): the real
// naming of expansion files and their place, the app's OBB folder on the shared storage
// (<external storage>/Android/obb/<package>).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    private Helpers() {}

    /** "main.<versionCode>.<package>.obb", or "patch.…" for a patch file. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's OBB folder. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    /** The full path of an expansion file in the app's OBB folder. */
    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }
}
