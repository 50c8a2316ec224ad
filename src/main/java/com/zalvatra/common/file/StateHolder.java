package com.zalvatra.common.file;

/**
 * Data class holding the path, state and download progress of a file.
 */
public class StateHolder {
    /**
     * Flag for the State, indicating the File is ready available on the system
     * and can be used. (download complete)
     */
    public static final int STATE_DOWNLOADED = 0x02;
    /**
     * Flag for the State, indicating the file is currently downloading.
     */
    public static final int STATE_DOWNLOADING = 0x01;
    /**
     * The flags are plain values to compare with ==, not bit masks. STATE_DELETE 0x03 equals
     * STATE_DOWNLOADING | STATE_DOWNLOADED, so testing with & would mistake it for either.
     */
    public static final int STATE_DELETE = 0x03;
    /**
     * STATE_DOWNLOAD is 0, the same value an unset int holds.
     */
    public static final int STATE_DOWNLOAD = 0x00;
    /**
     * private field for the Path
     */
    private String mPath;
    /**
     * private field for the State.
     */
    private int mState;
    /**
     * private field for how many bytes have already been downloaded
     */
    private long mDownloadedBytes;
    /**
     * private field for the total number of bytes we need to download
     */
    private long mTotalBytes;

    /**
     * Constructor for creating the StateHolder with a Path and a State.
     *
     * @param path  the Path string
     * @param state the State flag. Value is expected to be one of the defined
     *              <code>STATE_*</code> values
     */
    public StateHolder(String path, int state) {
        // Progress starts at 0 of 0. With a total of 0, any downloaded/total ratio divides by
        // zero, so check the total before computing a percentage.
        this(path, state, 0, 0);
    }

    /**
     * constructor for creating a StateHolder with all information
     *
     * @param path            the Path string
     * @param state           the State flag. Value is expected to be one of the defined
     *                        <code>STATE_*</code> values
     * @param completedBytes  how many bytes have already been downloaded
     * @param progressMaximum how many bytes in total we need to download
     */
    public StateHolder(String path, int state, long completedBytes, long progressMaximum) {
        // Values are stored as given, with no range check. State may be any int, and downloaded
        // may be negative or exceed total. For example, 512 of 2048 is 25%, but 3000 of 2048 is
        // stored as is.
        mPath = path;
        mState = state;
        mDownloadedBytes = completedBytes;
        mTotalBytes = progressMaximum;
    }

    /**
     * Returns the current State flag.
     *
     * @return Returns one of the defined <code>STATE_*</code> values.
     */
    public int getState() {
        return mState;
    }

    /**
     * Change the current State.
     *
     * @param state the new state.
     */
    public void setState(int state) {
        // Any int is accepted here, not only the STATE_* values.
        mState = state;
    }

    /**
     * Returns how many bytes need to be downloaded in total
     *
     * @return the total amount of bytes to download
     */
    public long getBytesTotal() {
        return mTotalBytes;
    }

    /**
     * Returns how many bytes have already been downloaded
     *
     * @return the amount of bytes downloaded so far
     */
    public long getBytesDownloaded() {
        return mDownloadedBytes;
    }

    /**
     * Change the current progress of the download.
     *
     * @param bytesDownloaded the new progress.
     */
    public void setBytesDownloaded(long bytesDownloaded) {
        mDownloadedBytes = bytesDownloaded;
    }

    /**
     * Change the amount of bytes that should be downloaded.
     *
     * @param bytesTotal the new amount of total bytes to download.
     */
    public void setBytesTotal(long bytesTotal) {
        mTotalBytes = bytesTotal;
    }

    public String toString() {
        return "StateHolder{" +
                "mState=" + mState +
                ", mDownloadedBytes=" + mDownloadedBytes +
                ", mTotalBytes=" + mTotalBytes +
                "}";
    }

    /**
     * Returns the path of the file.
     *
     * @return the path string
     */
    public String getPath() {
        return mPath;
    }

}
