/*
 * Stand-in for ExoPlayer r2.5's MediaSource (ExoPlayer of the r2.5 API is not served): a source
 * the stand-in SimpleExoPlayer plays window by window; each window is one ExtractorMediaSource.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

public interface MediaSource {

    /** The windows of this source in playing order. */
    Timeline getTimeline();

    /** The extractor source whose stream plays in the given window of getTimeline(). */
    ExtractorMediaSource getWindowSource(int windowIndex);

    /** What onTimelineChanged reports as the manifest (r2.5: null for one extractor source). */
    Object getManifest();
}
