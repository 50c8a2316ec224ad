/*
 * Stand-in for ExoPlayer r2.5's ConcatenatingMediaSource (ExoPlayer of the r2.5 API is not
 * served): the windows of the given sources one after another; the manifest is the array of
 * their manifests, as in r2.5.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

public final class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;
    private final Timeline[] timelines;
    /** The first window index of each source in the joined timeline. */
    private final int[] firstWindowIndices;
    private final Timeline timeline;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
        timelines = new Timeline[mediaSources.length];
        firstWindowIndices = new int[mediaSources.length];
        long windowCount = 0;
        for (int i = 0; i < mediaSources.length; i++) {
            timelines[i] = mediaSources[i].getTimeline();
            firstWindowIndices[i] = (int) Math.min(windowCount, Integer.MAX_VALUE);
            windowCount += timelines[i].getWindowCount();
        }
        final int count = (int) Math.min(windowCount, Integer.MAX_VALUE);
        timeline = new Timeline() {
            @Override
            public int getWindowCount() {
                return count;
            }

            @Override
            public int getNextWindowIndex(int windowIndex) {
                int child = childIndex(windowIndex);
                int next = timelines[child].getNextWindowIndex(windowIndex - firstWindowIndices[child]);
                if (next != C.INDEX_UNSET) {
                    return firstWindowIndices[child] + next;
                }
                for (int i = child + 1; i < timelines.length; i++) {
                    if (!timelines[i].isEmpty()) {
                        return firstWindowIndices[i];
                    }
                }
                return C.INDEX_UNSET;
            }
        };
    }

    @Override
    public Timeline getTimeline() {
        return timeline;
    }

    @Override
    public ExtractorMediaSource getWindowSource(int windowIndex) {
        int child = childIndex(windowIndex);
        return mediaSources[child].getWindowSource(windowIndex - firstWindowIndices[child]);
    }

    @Override
    public Object getManifest() {
        Object[] manifests = new Object[mediaSources.length];
        for (int i = 0; i < mediaSources.length; i++) {
            manifests[i] = mediaSources[i].getManifest();
        }
        return manifests;
    }

    /** The last non-empty source whose windows start at or before windowIndex. */
    private int childIndex(int windowIndex) {
        int child = 0;
        for (int i = 0; i < firstWindowIndices.length; i++) {
            if (firstWindowIndices[i] <= windowIndex && !timelines[i].isEmpty()) {
                child = i;
            }
        }
        return child;
    }
}
