/*
 * Stand-in for ExoPlayer r2.5's Mp4Extractor (ExoPlayer of the r2.5 API is not served): only its
 * FACTORY, passed to ExtractorMediaSource; no MP4 is parsed.
 */
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public final class Mp4Extractor {

    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
    };

    private Mp4Extractor() {
    }
}
