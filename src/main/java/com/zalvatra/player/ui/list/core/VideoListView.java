/*
 * Callbacks a presenter drives on the list screen. They cover loading start and stop, delivery of
 * items keyed in a `SparseArray` plus a string-to-integer map, error and no-connection notices,
 * and the download state changes inherited from `DownloadListener`.
 */
package com.zalvatra.player.ui.list.core;

import android.util.Pair;
import android.util.SparseArray;

import com.zalvatra.player.ui.list.core.model.VideoItem;

import java.util.Map;

public interface VideoListView extends DownloadListener {
    void onStopListLoading();

    void onListLoaded(Pair<SparseArray<VideoItem>, Map<String, Integer>> pair);

    void onErrorListLoading(String msg);

    void onStartListLoading();

    void onNoInternetConnection();
}
