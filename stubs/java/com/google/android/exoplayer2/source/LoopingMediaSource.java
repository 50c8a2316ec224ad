/*
 * Stand-in for ExoPlayer r2.5's LoopingMediaSource (ExoPlayer of the r2.5 API is not served):
 * repeats the windows of a source loopCount times, or without end when no count is given (then
 * the window index goes back to 0 after the last window, as r2.5's infinitely looping timeline).
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

public final class LoopingMediaSource implements MediaSource {

    private final MediaSource childSource;
    private final int childWindowCount;
    private final Timeline timeline;

    /** Loops without end. */
    public LoopingMediaSource(MediaSource childSource) {
        this(childSource, Integer.MAX_VALUE);
    }

    /** Plays the child loopCount times; Integer.MAX_VALUE loops without end, as in r2.5. */
    public LoopingMediaSource(MediaSource childSource, final int loopCount) {
        if (loopCount <= 0) {
            throw new IllegalArgumentException("loopCount must be positive");
        }
        this.childSource = childSource;
        final Timeline childTimeline = childSource.getTimeline();
        childWindowCount = childTimeline.getWindowCount();
        if (loopCount == Integer.MAX_VALUE) {
            timeline = new Timeline() {
                @Override
                public int getWindowCount() {
                    return childWindowCount;
                }

                @Override
                public int getNextWindowIndex(int windowIndex) {
                    int next = childTimeline.getNextWindowIndex(windowIndex);
                    return next == C.INDEX_UNSET ? 0 : next;
                }
            };
        } else {
            final int count = (int) Math.min((long) childWindowCount * loopCount, Integer.MAX_VALUE);
            timeline = new Timeline() {
                @Override
                public int getWindowCount() {
                    return count;
                }

                @Override
                public int getNextWindowIndex(int windowIndex) {
                    int loop = windowIndex / childWindowCount;
                    int next = childTimeline.getNextWindowIndex(windowIndex % childWindowCount);
                    if (next != C.INDEX_UNSET) {
                        return loop * childWindowCount + next;
                    }
                    int nextLoopStart = (loop + 1) * childWindowCount;
                    return loop + 1 < loopCount && nextLoopStart < count ? nextLoopStart : C.INDEX_UNSET;
                }
            };
        }
    }

    @Override
    public Timeline getTimeline() {
        return timeline;
    }

    @Override
    public ExtractorMediaSource getWindowSource(int windowIndex) {
        return childSource.getWindowSource(windowIndex % childWindowCount);
    }

    @Override
    public Object getManifest() {
        return childSource.getManifest();
    }
}
