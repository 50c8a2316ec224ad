/*
 * Stand-in for ExoPlayer r2.5's DataSource (ExoPlayer of the r2.5 API is not served): the r2.5
 * interface through which the stand-in player opens and reads a stream.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    /** Makes the data source a media source reads through. */
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Opens the data of dataSpec; returns the number of bytes that can be read, or
     * C.LENGTH_UNSET when unknown.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Reads up to readLength bytes into buffer at offset; returns the number read, or
     * C.RESULT_END_OF_INPUT at the end of the data.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The uri opened, or null when not open. */
    Uri getUri();

    void close() throws IOException;
}
