/*
 * Stand-in for ExoPlayer r2.5's DefaultBandwidthMeter (ExoPlayer of the r2.5 API is not served):
 * a TransferListener for any data source, as in r2.5; the stand-in selects no tracks by
 * bitrate, so nothing asks it for an estimate and it keeps none.
 */
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener<Object> {

    public DefaultBandwidthMeter() {
    }

    @Override
    public void onTransferStart(Object source, DataSpec dataSpec) {
    }

    @Override
    public void onBytesTransferred(Object source, int bytesTransferred) {
    }

    @Override
    public void onTransferEnd(Object source) {
    }
}
