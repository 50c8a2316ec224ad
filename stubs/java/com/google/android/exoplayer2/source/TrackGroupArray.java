/*
 * Stand-in for ExoPlayer r2.5's TrackGroupArray (ExoPlayer of the r2.5 API is not served): the
 * type onTracksChanged reports; the stand-in parses no tracks, so it holds none.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {

    /** Reported when prepare resets the tracks. */
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public TrackGroupArray() {
    }
}
