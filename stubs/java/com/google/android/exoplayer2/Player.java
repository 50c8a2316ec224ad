/*
 * Stand-in for ExoPlayer r2.5's Player (ExoPlayer of the r2.5 API is not served): the playback
 * states and the r2.5 listener, with the callbacks SimpleExoPlayer sends.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** No source prepared, or stopped, or failed. */
    int STATE_IDLE = 1;

    /** The current window is being read and cannot play yet. */
    int STATE_BUFFERING = 2;

    /** The current window can play; it plays while playWhenReady is set. */
    int STATE_READY = 3;

    /** The last window has played to its end. */
    int STATE_ENDED = 4;

    /** Player events, delivered on the main looper (r2.5 callbacks). */
    interface EventListener {

        /** The source's timeline and manifest are known, or were reset by prepare. */
        void onTimelineChanged(Timeline timeline, Object manifest);

        /** A window's tracks are selected: on preparing and on each move to the next window. */
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        /** The player started or stopped reading a window's data. */
        void onLoadingChanged(boolean isLoading);

        /** The playback state or playWhenReady changed. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** Never sent by the stand-in: it keeps the r2.5 default repeat mode. */
        void onRepeatModeChanged(int repeatMode);

        /** A source could not be read; the player went back to STATE_IDLE. */
        void onPlayerError(ExoPlaybackException error);

        /** The position jumped: a seek, or the move to the next window. */
        void onPositionDiscontinuity();

        /** Never sent by the stand-in: it plays at normal speed. */
        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
