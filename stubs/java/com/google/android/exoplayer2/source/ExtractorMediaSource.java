/*
 * Stand-in for ExoPlayer r2.5's ExtractorMediaSource (ExoPlayer of the r2.5 API is not served):
 * one window whose stream the player opens and reads to its end through a DataSource from the
 * given factory; a failure goes to the EventListener on the given handler, as in r2.5.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    /** Load events; called on the handler given to the source. */
    public interface EventListener {

        /** Reading the stream failed; the player retries, then reports onPlayerError. */
        void onLoadError(IOException error);
    }

    private static final Timeline SINGLE_WINDOW = new Timeline() {
        @Override
        public int getWindowCount() {
            return 1;
        }
    };

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    /** The extractors are not used: the stand-in reads the stream without parsing it. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public Timeline getTimeline() {
        return SINGLE_WINDOW;
    }

    @Override
    public ExtractorMediaSource getWindowSource(int windowIndex) {
        return this;
    }

    @Override
    public Object getManifest() {
        return null;
    }

    /**
     * Opens the stream from its start and reads it to its end, then closes it. Any other
     * exception becomes an IOException, as r2.5's loader wraps it.
     */
    public void load() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(uri, 0, C.LENGTH_UNSET, null));
            byte[] buffer = new byte[C.DEFAULT_BUFFER_SEGMENT_SIZE];
            while (dataSource.read(buffer, 0, buffer.length) != C.RESULT_END_OF_INPUT) {
                // The data is only read; nothing is decoded.
            }
        } catch (IOException e) {
            notifyLoadError(e);
            throw e;
        } catch (RuntimeException e) {
            IOException error = new IOException("Unexpected " + e, e);
            notifyLoadError(error);
            throw error;
        } finally {
            try {
                dataSource.close();
            } catch (IOException | RuntimeException e) {
                // Nothing more is read from it.
            }
        }
    }

    private void notifyLoadError(final IOException error) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(() -> eventListener.onLoadError(error));
        }
    }
}
