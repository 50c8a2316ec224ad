/*
 * Stand-in for ExoPlayer r2.5's ExoPlayerFactory (ExoPlayer of the r2.5 API is not served):
 * builds the stand-in SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    /** Renderers, track selection and buffering have no part in the stand-in player. */
    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }

    private ExoPlayerFactory() {
    }
}
