/*
 * Connects a video list view to the `DataManager` singleton. The `DataManager` is looked up again
 * on every call with the stored context, so the presenter keeps no list or download state itself.
 * `onStart` puts the view into its loading state, hands it the video list, then registers the view
 * for download events; `onStop` ends the loading state and unregisters the same view, so the two
 * calls must be paired. Download requests are logged and only forwarded when a connection is
 * present; otherwise the view is told there is none.
 */
package com.zalvatra.player.ui.list;

import android.content.Context;

import com.zalvatra.player.DataManager;
import com.zalvatra.player.network.ConnectivityDetector;
import com.zalvatra.player.service.CrashlyticsLog;
import com.zalvatra.player.ui.list.core.VideoListPresenter;
import com.zalvatra.player.ui.list.core.VideoListView;

import java.util.ArrayList;

public class VideoListPresenterImpl implements VideoListPresenter {
    private static final String TAG = VideoListPresenterImpl.class.getSimpleName();

    private final VideoListView mView;
    private final Context mContext;

    public VideoListPresenterImpl(Context context, VideoListView view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void actionLoadStates() {
        mView.onStartListLoading();
        loadList();
    }

    @Override
    public void actionStopStatesLoading() {
        mView.onStopListLoading();
    }

    @Override
    public void onStart() {
        actionLoadStates();
        // Registration comes after the list has been delivered, so the view already holds its
        // items when download events can begin to reach it.
        DataManager.Companion.getInstance(mContext).subscribeOnDownloadingEvents(mView);
    }

    @Override
    public void onStop() {
        actionStopStatesLoading();
        DataManager.Companion.getInstance(mContext).unSubscribeFromDownloadingEvents(mView);
    }

    @Override
    public void actionDownload(String file) {
        CrashlyticsLog.getInstance().log("actionDownload() for file" + file);
        if (ConnectivityDetector.isConnectedToInternet(mContext)) {
            CrashlyticsLog.getInstance().log("isConnectedToInternet");
            // No callback is passed as the second argument. While the view is subscribed (between
            // `onStart` and `onStop`), it can hear of download changes only through that
            // subscription.
            DataManager.Companion.getInstance(mContext).download(file, null);

        } else {
            mView.onNoInternetConnection();
        }
    }

    @Override
    public ArrayList<Integer> getDownloadedVideos(int first) {
        return DataManager.Companion.getInstance(mContext).getDownloadedVideoIds(first);
    }

    @Override
    public ArrayList<Integer> getDownloadedVideos() {
        return DataManager.Companion.getInstance(mContext).getDownloadedVideoIds();
    }

    /**
     * Loading is synchronous. The view receives `onStartListLoading` here as well as in
     * `actionLoadStates`, and gets no stop signal after `onListLoaded`. That signal comes only
     * from `actionStopStatesLoading`.
     */
    private void loadList() {
        mView.onStartListLoading();
        mView.onListLoaded(DataManager.Companion.getInstance(mContext).getVideoList());
    }
}
