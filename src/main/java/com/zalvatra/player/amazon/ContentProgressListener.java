/*
 * Callbacks for one content transfer: byte progress, success carrying the item, or failure
 * carrying an exception.
 */
package com.zalvatra.player.amazon;

public interface ContentProgressListener {
    void onProgressUpdate(String filePath, boolean done, long downloadedBytes, long totalBytes);
    void onSuccess(ContentItem c);
    void onError(String filePath, Exception error);
}
