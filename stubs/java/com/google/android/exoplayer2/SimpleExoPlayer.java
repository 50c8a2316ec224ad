/*
 * Stand-in for ExoPlayer r2.5's SimpleExoPlayer (ExoPlayer of the r2.5 API is not served). It
 * plays a MediaSource window by window on the main looper, so Robolectric's clock drives it:
 * each window's stream is opened and read to its end through its DataSource (nothing is decoded
 * or drawn), then plays for WINDOW_DURATION_MS of clock time while playWhenReady is set. The
 * listeners hear what r2.5 tells them: STATE_BUFFERING, onTimelineChanged, onLoadingChanged,
 * onTracksChanged and STATE_READY on preparing; onTracksChanged then onPositionDiscontinuity on
 * each move to the next window; STATE_ENDED after the last window. A stream that cannot be read
 * goes to its ExtractorMediaSource.EventListener, is retried 3 times (after 0, 1000, 2000 ms, as
 * r2.5's loader) and then reaches onPlayerError, and the player goes back to STATE_IDLE.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    /** Clock time one window (one clip) plays for. */
    public static final long WINDOW_DURATION_MS = 1000;

    /** Failed reads of a window retried before onPlayerError (r2.5's minLoadableRetryCount). */
    private static final int MIN_LOADABLE_RETRY_COUNT = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable windowEnd = this::onWindowEnd;

    private MediaSource mediaSource;
    private Timeline timeline = Timeline.EMPTY;
    private Object manifest;
    private boolean tracksSelected;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean isLoading;
    private int loadErrorCount;
    private int windowIndex;
    /** Position in the current window when the clock last stopped. */
    private long windowPositionMs;
    /** Clock time the current window started advancing, or C.TIME_UNSET while it stands. */
    private long clockStartMs = C.TIME_UNSET;
    /** Bumped by prepare, seeks to another window, stop, failures and release; older tasks end. */
    private int generation;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * Plays mediaSource from the first window when resetPosition is set, else from the current
     * window and position. resetState clears the timeline and tracks at once, as r2.5 does.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        stopClock();
        if (resetState) {
            if (!timeline.isEmpty() || manifest != null) {
                timeline = Timeline.EMPTY;
                manifest = null;
                for (Player.EventListener listener : listeners) {
                    listener.onTimelineChanged(timeline, manifest);
                }
            }
            if (tracksSelected) {
                tracksSelected = false;
                for (Player.EventListener listener : listeners) {
                    listener.onTracksChanged(TrackGroupArray.EMPTY, TrackSelectionArray.EMPTY);
                }
            }
        }
        if (resetPosition) {
            windowIndex = 0;
            windowPositionMs = 0;
        }
        this.mediaSource = mediaSource;
        scheduleLoad(true);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Starts or halts the clock of the current window; listeners hear it at once, as in r2.5. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            updateClock();
            notifyState();
        }
    }

    public void seekTo(long positionMs) {
        seekTo(windowIndex, positionMs);
    }

    /**
     * Moves to positionMs in the window (C.TIME_UNSET or a negative position is the window's
     * start). Another window, or any window after the end, is read anew before it plays.
     */
    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || (!timeline.isEmpty() && windowIndex >= timeline.getWindowCount())) {
            throw new IllegalStateException("Illegal seek position: window " + windowIndex);
        }
        stopClock();
        boolean otherWindow = windowIndex != this.windowIndex;
        this.windowIndex = windowIndex;
        windowPositionMs = positionMs < 0 ? 0 : Math.min(positionMs, WINDOW_DURATION_MS);
        int gen = generation;
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (gen != generation) {
            return;
        }
        if ((playbackState == STATE_READY && otherWindow) || playbackState == STATE_ENDED) {
            scheduleLoad(false);
        } else {
            updateClock();
        }
    }

    /** Halts playback and reading; the timeline stays until the next prepare resets it. */
    public void stop() {
        generation++;
        stopClock();
        loadErrorCount = 0;
        if (playbackState != STATE_IDLE) {
            playbackState = STATE_IDLE;
            handler.post(() -> {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, STATE_IDLE);
                }
            });
        }
        if (isLoading) {
            isLoading = false;
            handler.post(() -> {
                for (Player.EventListener listener : listeners) {
                    listener.onLoadingChanged(false);
                }
            });
        }
    }

    /** Ends the player: nothing pending is delivered any more. */
    public void release() {
        generation++;
        stopClock();
        handler.removeCallbacksAndMessages(null);
        mediaSource = null;
        playbackState = STATE_IDLE;
        isLoading = false;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        if (clockStartMs == C.TIME_UNSET) {
            return windowPositionMs;
        }
        return Math.min(WINDOW_DURATION_MS,
                windowPositionMs + SystemClock.uptimeMillis() - clockStartMs);
    }

    /** Every window of a prepared source can be sought in. */
    public boolean isCurrentWindowSeekable() {
        return !timeline.isEmpty();
    }

    /** Goes to STATE_BUFFERING and reads the current window (first the source's timeline). */
    private void scheduleLoad(final boolean sourceInfo) {
        final int gen = ++generation;
        stopClock();
        loadErrorCount = 0;
        playbackState = STATE_BUFFERING;
        handler.post(() -> {
            if (gen != generation) {
                return;
            }
            notifyState();
            if (gen != generation) {
                return;
            }
            if (sourceInfo) {
                timeline = mediaSource.getTimeline();
                manifest = mediaSource.getManifest();
                if (windowIndex >= timeline.getWindowCount()) {
                    windowIndex = 0;
                    windowPositionMs = 0;
                }
                for (Player.EventListener listener : listeners) {
                    listener.onTimelineChanged(timeline, manifest);
                }
                if (gen != generation) {
                    return;
                }
            }
            loadWindow(gen, false);
        });
    }

    /** Reads the current window; then it is announced and plays. */
    private void loadWindow(final int gen, final boolean nextWindow) {
        if (timeline.isEmpty()) {
            setEnded();
            return;
        }
        setLoading(true);
        if (gen != generation) {
            return;
        }
        try {
            mediaSource.getWindowSource(windowIndex).load();
        } catch (IOException e) {
            onLoadFailed(gen, nextWindow, e);
            return;
        }
        loadErrorCount = 0;
        setLoading(false);
        if (gen != generation) {
            return;
        }
        tracksSelected = true;
        TrackGroupArray trackGroups = new TrackGroupArray();
        TrackSelectionArray trackSelections = new TrackSelectionArray();
        for (Player.EventListener listener : listeners) {
            listener.onTracksChanged(trackGroups, trackSelections);
        }
        if (gen != generation) {
            return;
        }
        if (nextWindow) {
            for (Player.EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
            if (gen != generation) {
                return;
            }
        }
        if (playbackState != STATE_READY) {
            playbackState = STATE_READY;
            notifyState();
            if (gen != generation) {
                return;
            }
        }
        updateClock();
    }

    private void onLoadFailed(final int gen, final boolean nextWindow, final IOException e) {
        loadErrorCount++;
        if (loadErrorCount <= MIN_LOADABLE_RETRY_COUNT) {
            if (playbackState == STATE_READY) {
                playbackState = STATE_BUFFERING;
                notifyState();
                if (gen != generation) {
                    return;
                }
            }
            handler.postDelayed(() -> {
                if (gen == generation) {
                    loadWindow(gen, nextWindow);
                }
            }, Math.min((loadErrorCount - 1) * 1000L, 5000L));
            return;
        }
        // Posted, so the source's own onLoadError is heard first.
        handler.post(() -> {
            if (gen != generation) {
                return;
            }
            loadErrorCount = 0;
            int stopGen = ++generation;
            stopClock();
            playbackState = STATE_IDLE;
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            // A listener that prepared anew has its own states to hear.
            if (stopGen != generation) {
                return;
            }
            setLoading(false);
            if (stopGen != generation) {
                return;
            }
            notifyState();
        });
    }

    /** The current window has played: the next one is read and plays, or playback ends. */
    private void onWindowEnd() {
        clockStartMs = C.TIME_UNSET;
        windowPositionMs = WINDOW_DURATION_MS;
        int next = timeline.getNextWindowIndex(windowIndex);
        if (next == C.INDEX_UNSET) {
            setEnded();
            return;
        }
        windowIndex = next;
        windowPositionMs = 0;
        loadWindow(generation, true);
    }

    private void setEnded() {
        stopClock();
        playbackState = STATE_ENDED;
        notifyState();
    }

    private void setLoading(boolean isLoading) {
        if (this.isLoading != isLoading) {
            this.isLoading = isLoading;
            for (Player.EventListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** The clock of the current window runs while it is ready and playWhenReady is set. */
    private void updateClock() {
        if (playbackState == STATE_READY && playWhenReady) {
            if (clockStartMs == C.TIME_UNSET) {
                clockStartMs = SystemClock.uptimeMillis();
                handler.postDelayed(windowEnd, Math.max(0, WINDOW_DURATION_MS - windowPositionMs));
            }
        } else {
            stopClock();
        }
    }

    private void stopClock() {
        if (clockStartMs != C.TIME_UNSET) {
            windowPositionMs = getCurrentPosition();
            clockStartMs = C.TIME_UNSET;
        }
        handler.removeCallbacks(windowEnd);
    }
}
