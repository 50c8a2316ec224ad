/*
 * Stand-in for ExoPlayer r2.5's DefaultLoadControl (ExoPlayer of the r2.5 API is not served):
 * the stand-in player reads each window whole before playing it, so the buffer limits (in ms)
 * are taken and not used.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl {

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
            long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
    }
}
