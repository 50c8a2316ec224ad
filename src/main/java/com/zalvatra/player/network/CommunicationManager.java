/*
 * Download-manager contract: start a download with a progress listener, query active, waiting and
 * paused downloads, look up names by id, and remove entries.
 */
package com.zalvatra.player.network;

import com.zalvatra.player.amazon.ContentProgressListener;

import java.util.List;

public interface CommunicationManager<T, E> {
    void download(String url, ContentProgressListener listener);

    List<String> getActiveDownloads();

    int getActiveDownloadsCount();

    int getPausedDownloadsCount();

    List<String> getWaitingDownloads();

    String getById(int id);

    String getName(String id);

    void remove(String id);
}
