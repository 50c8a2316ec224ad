/*
 * Stand-in for ExoPlayer r2.5's AdaptiveTrackSelection (ExoPlayer of the r2.5 API is not
 * served): only its Factory, taken by DefaultTrackSelector; the stand-in selects no tracks.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }

    private AdaptiveTrackSelection() {
    }
}
