/*
 * Stand-in for ExoPlayer r2.5's TransferListener (ExoPlayer of the r2.5 API is not served): told
 * by a data source of the data it transfers (DefaultBandwidthMeter is one).
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {

    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
