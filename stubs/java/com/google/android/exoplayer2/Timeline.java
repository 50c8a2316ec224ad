/*
 * Stand-in for ExoPlayer r2.5's Timeline (ExoPlayer of the r2.5 API is not served): the windows
 * of a prepared source (one per clip) and the order in which they play.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {

    /** The timeline before a source is prepared. */
    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }
    };

    public abstract int getWindowCount();

    /** The window that plays after windowIndex, or C.INDEX_UNSET after the last one. */
    public int getNextWindowIndex(int windowIndex) {
        return windowIndex + 1 < getWindowCount() ? windowIndex + 1 : C.INDEX_UNSET;
    }

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }
}
