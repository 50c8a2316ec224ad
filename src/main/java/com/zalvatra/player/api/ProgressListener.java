/*
 * Callbacks for one URL-keyed transfer: progress counts, success with the resulting File, or error
 * text.
 */
package com.zalvatra.player.api;

import java.io.File;

public interface ProgressListener {
    void onProgressUpdate(long progress, long total, boolean done, String url);
    void onSuccess(File file, String url);
    void onError(String url, String error);
}
