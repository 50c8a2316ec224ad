/*
 * Stand-in for ExoPlayer r2.5's ExtractorsFactory (ExoPlayer of the r2.5 API is not served): the
 * type ExtractorMediaSource takes; the stand-in reads streams without parsing them, so it makes
 * no extractors.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
