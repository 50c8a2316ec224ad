/*
 * Stand-in for ExoPlayer r2.5's DefaultTrackSelector (ExoPlayer of the r2.5 API is not served):
 * taken by ExoPlayerFactory; the stand-in player selects no tracks.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
