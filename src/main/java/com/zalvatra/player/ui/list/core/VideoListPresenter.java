/*
 * Operations a video list screen calls on its presenter: lifecycle start and stop, list loading,
 * download requests and downloaded-id queries.
 */
package com.zalvatra.player.ui.list.core;

import java.util.ArrayList;

public interface VideoListPresenter {
    void actionLoadStates();

    void actionStopStatesLoading();

    void onStart();

    void onStop();

    void actionDownload(String videoName);

    ArrayList<Integer> getDownloadedVideos(int id);

    ArrayList<Integer> getDownloadedVideos();
}
