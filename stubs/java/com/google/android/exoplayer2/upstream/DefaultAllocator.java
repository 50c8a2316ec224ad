/*
 * Stand-in for ExoPlayer r2.5's DefaultAllocator (ExoPlayer of the r2.5 API is not served): taken
 * by DefaultLoadControl; the stand-in player keeps no media buffers.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
