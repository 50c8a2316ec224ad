/*
 * Stand-in for ExoPlayer r2.5's FileDataSourceFactory (ExoPlayer of the r2.5 API is not served):
 * makes FileDataSources for local files.
 */
package com.google.android.exoplayer2.upstream;

public final class FileDataSourceFactory implements DataSource.Factory {

    public FileDataSourceFactory() {
    }

    @Override
    public DataSource createDataSource() {
        return new FileDataSource();
    }
}
