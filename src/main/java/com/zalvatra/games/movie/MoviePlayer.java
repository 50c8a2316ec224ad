package com.zalvatra.games.movie;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the video track of a file onto a Surface with MediaExtractor and MediaCodec. Frames are
 * released to the surface at their presentation times, paced by the SpeedControlCallback. The
 * file has no sound here: voice and music are played by the caller.
 */
public class MoviePlayer {
    private static final String TAG = "MoviePlayer";
    /**
     * How long one wait for a decoder buffer may last, so a stop request is seen quickly.
     */
    private static final long TIMEOUT_USEC = 10000;

    private final Surface outputSurface;
    private final SpeedControlCallback frameCallback;
    private final String path;
    private final int videoWidth;
    private final int videoHeight;
    private volatile boolean isStopRequested = false;

    /**
     * Opens the file once to read the video size. Throws IOException when the file cannot be read
     * or holds no video track; the surface then stays the caller's to release. Once built, the
     * player releases the surface when playing ends.
     */
    public MoviePlayer(Surface outputSurface, SpeedControlCallback frameCallback, String path) throws IOException {
        this.outputSurface = outputSurface;
        this.frameCallback = frameCallback;
        this.path = path;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaFormat format = extractor.getTrackFormat(selectVideoTrack(extractor));
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        } finally {
            extractor.release();
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Asks a running play() to stop after the frame in hand.
     */
    public void requestStop() {
        isStopRequested = true;
    }

    /**
     * Plays the video to its end, or until a stop is requested, on the calling thread.
     */
    public void play() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);
            int track = selectVideoTrack(extractor);
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();
            decode(extractor, decoder);
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
            outputSurface.release();
        }
    }

    /**
     * Feeds samples to the decoder and renders every decoded frame once it is due, until the end
     * of stream comes out of the decoder.
     */
    private void decode(MediaExtractor extractor, MediaCodec decoder) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone && !isStopRequested) {
            if (!inputDone) {
                int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputIndex);
                    int size = extractor.readSampleData(inputBuffer, 0);
                    if (size < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            // Negative results (no frame yet, format or buffers changed) need nothing here: the
            // decoder renders straight to the surface.
            int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (outputIndex >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
                boolean render = info.size != 0;
                if (render) {
                    frameCallback.preRender(info.presentationTimeUs);
                }
                decoder.releaseOutputBuffer(outputIndex, render);
            }
        }
    }

    /**
     * Index of the first video track; IOException when there is none.
     */
    private static int selectVideoTrack(MediaExtractor extractor) throws IOException {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        throw new IOException("No video track found");
    }

    /**
     * Told on the main thread when playing has ended, by reaching the end, by a stop request or
     * by a failure.
     */
    public interface PlayerFeedback {
        void playbackStopped();
    }

    /**
     * Plays a MoviePlayer on a thread of its own and reports the end to the feedback.
     */
    public static class PlayTask implements Runnable {
        private final MoviePlayer player;
        private final PlayerFeedback feedback;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Object stopLock = new Object();
        private boolean stopped = false;

        public PlayTask(MoviePlayer player, PlayerFeedback feedback) {
            this.player = player;
            this.feedback = feedback;
        }

        public void execute() {
            new Thread(this, TAG).start();
        }

        public void requestStop() {
            player.requestStop();
        }

        /**
         * Blocks until the playing thread has finished.
         */
        public void waitForStop() {
            synchronized (stopLock) {
                while (!stopped) {
                    try {
                        stopLock.wait();
                    } catch (InterruptedException ie) {
                        // keep waiting
                    }
                }
            }
        }

        @Override
        public void run() {
            try {
                player.play();
            } catch (Exception e) {
                Log.w(TAG, "Cannot play " + player.path, e);
            } finally {
                synchronized (stopLock) {
                    stopped = true;
                    stopLock.notifyAll();
                }
                mainHandler.post(feedback::playbackStopped);
            }
        }
    }
}
