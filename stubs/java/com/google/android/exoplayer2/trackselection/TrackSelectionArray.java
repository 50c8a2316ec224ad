/*
 * Stand-in for ExoPlayer r2.5's TrackSelectionArray (ExoPlayer of the r2.5 API is not served):
 * the type onTracksChanged reports; the stand-in selects no tracks, so it holds none.
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    /** Reported when prepare resets the tracks. */
    public static final TrackSelectionArray EMPTY = new TrackSelectionArray();

    public TrackSelectionArray() {
    }
}
