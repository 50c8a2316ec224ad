/*
 * Stand-in for ExoPlayer r2.5's DataSpec (ExoPlayer of the r2.5 API is not served): which data
 * a DataSource opens, with the r2.5 public fields.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {

    /** Where the data is. */
    public final Uri uri;

    /** The position of the data in the whole stream. */
    public final long absoluteStreamPosition;

    /** The position of the data in the stream the source reads. */
    public final long position;

    /** The length of the data, or C.LENGTH_UNSET to read to the end. */
    public final long length;

    /** A key for caching, or null. */
    public final String key;

    /** All of the data at uri. */
    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long length, String key) {
        if (absoluteStreamPosition < 0) {
            throw new IllegalArgumentException("absoluteStreamPosition must not be negative");
        }
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = absoluteStreamPosition;
        this.length = length;
        this.key = key;
    }
}
