package com.zalvatra.games.movie;

/**
 * Paces decoded frames: each frame is held back until its presentation time has come, measured
 * from the moment the first frame was shown, so the video plays at its own speed instead of as
 * fast as the decoder runs.
 */
public class SpeedControlCallback {
    private long firstPresentationUsec = -1;
    private long firstShownNanos;

    public SpeedControlCallback() {
    }

    /**
     * Called on the playing thread just before a frame goes to the surface; sleeps until the frame
     * is due. The first frame is shown at once and starts the clock.
     */
    public void preRender(long presentationTimeUsec) {
        if (firstPresentationUsec < 0) {
            firstPresentationUsec = presentationTimeUsec;
            firstShownNanos = System.nanoTime();
            return;
        }
        long dueNanos = firstShownNanos + (presentationTimeUsec - firstPresentationUsec) * 1000L;
        long waitNanos = dueNanos - System.nanoTime();
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1000000L, (int) (waitNanos % 1000000L));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
