/*
 * Stand-in for ExoPlayer r2.5's C (ExoPlayer of the r2.5 API is not served): the constants the
 * app and the stand-in use.
 */
package com.google.android.exoplayer2;

public final class C {

    /** An unset window index (r2.5: also the end of a timeline). */
    public static final int INDEX_UNSET = -1;

    /** An unset time or position; seeking to it means the default position 0. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** An unset length: the data runs to the end of its stream. */
    public static final int LENGTH_UNSET = -1;

    /** Returned by DataSource.read at the end of the stream. */
    public static final int RESULT_END_OF_INPUT = -1;

    /** Size of one buffer segment, as in r2.5 (64 KiB). */
    public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    private C() {
    }
}
