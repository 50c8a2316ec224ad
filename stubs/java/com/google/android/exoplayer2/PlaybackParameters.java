/*
 * Stand-in for ExoPlayer r2.5's PlaybackParameters (ExoPlayer of the r2.5 API is not served):
 * only the type of the listener callback; the stand-in always plays at normal speed and pitch.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    private PlaybackParameters() {
    }
}
