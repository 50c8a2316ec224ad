/*
 * Stand-in for ExoPlayer r2.5's RawResourceDataSource (ExoPlayer of the r2.5 API is not served):
 * reads a raw resource named by a rawresource:///<id> uri through
 * Resources.openRawResourceFd, as r2.5 does. The uri is kept only once opening succeeds; a
 * missing or compressed resource fails with RawResourceDataSourceException.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams one raw resource. open checks the scheme and the integer id, then moves a
 * FileInputStream past the descriptor's start offset and the DataSpec position and sets the bytes
 * left. read counts those bytes down, and close releases the stream and the descriptor. Unlike
 * ExoPlayer's version, nothing is reported to a TransferListener, and skipping repeats until the
 * whole count is passed instead of trusting a single skip call.
 */
public final class RawResourceDataSource implements DataSource {

    /** Thrown when a raw resource cannot be opened or read. */
    public static class RawResourceDataSourceException extends IOException {

        public RawResourceDataSourceException(String message) {
            super(message);
        }

        public RawResourceDataSourceException(IOException cause) {
            super(cause);
        }
    }

    public static final String RAW_RESOURCE_SCHEME = "rawresource";

    /** The uri of the raw resource rawResourceId: rawresource:///<id>. */
    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse(RAW_RESOURCE_SCHEME + ":///" + rawResourceId);
    }

    private final Resources resources;

    private Uri uri;
    private AssetFileDescriptor assetFileDescriptor;
    private InputStream inputStream;
    private long bytesRemaining;

    public RawResourceDataSource(Context context) {
        resources = context.getResources();
    }

    @Override
    public long open(DataSpec dataSpec) throws RawResourceDataSourceException {
        Uri openUri = dataSpec.uri;
        if (!RAW_RESOURCE_SCHEME.equals(openUri.getScheme())) {
            throw new RawResourceDataSourceException("URI must use scheme " + RAW_RESOURCE_SCHEME);
        }
        int resourceId;
        try {
            resourceId = Integer.parseInt(openUri.getLastPathSegment());
        } catch (NumberFormatException e) {
            throw new RawResourceDataSourceException("Resource identifier must be an integer.");
        }
        try {
            assetFileDescriptor = resources.openRawResourceFd(resourceId);
            if (assetFileDescriptor == null) {
                throw new RawResourceDataSourceException("Resource is compressed: " + openUri);
            }
            inputStream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
            skipFully(inputStream, assetFileDescriptor.getStartOffset());
            skipFully(inputStream, dataSpec.position);
            if (dataSpec.length != C.LENGTH_UNSET) {
                bytesRemaining = dataSpec.length;
            } else {
                long length = assetFileDescriptor.getLength();
                bytesRemaining = length == AssetFileDescriptor.UNKNOWN_LENGTH ? C.LENGTH_UNSET
                        : length - dataSpec.position;
            }
        } catch (IOException e) {
            throw new RawResourceDataSourceException(e);
        } catch (Resources.NotFoundException e) {
            // A missing or compressed resource fails like an unreadable one.
            throw new RawResourceDataSourceException(e.getMessage());
        }
        uri = openUri;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws RawResourceDataSourceException {
        if (readLength == 0) {
            return 0;
        } else if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int bytesRead;
        try {
            int bytesToRead = bytesRemaining == C.LENGTH_UNSET ? readLength
                    : (int) Math.min(bytesRemaining, readLength);
            bytesRead = inputStream.read(buffer, offset, bytesToRead);
        } catch (IOException e) {
            throw new RawResourceDataSourceException(e);
        }
        if (bytesRead == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new RawResourceDataSourceException(new EOFException());
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws RawResourceDataSourceException {
        uri = null;
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (assetFileDescriptor != null) {
                assetFileDescriptor.close();
            }
        } catch (IOException e) {
            throw new RawResourceDataSourceException(e);
        } finally {
            inputStream = null;
            assetFileDescriptor = null;
        }
    }

    private static void skipFully(InputStream stream, long count) throws IOException {
        while (count > 0) {
            long skipped = stream.skip(count);
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }
}
