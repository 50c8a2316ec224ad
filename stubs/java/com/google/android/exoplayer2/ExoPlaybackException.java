/*
 * Stand-in for ExoPlayer r2.5's ExoPlaybackException (ExoPlayer of the r2.5 API is not served):
 * the error onPlayerError receives when a source cannot be read.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    /** The error of a source whose data could not be read. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
