/*
 * One entry of the video list: a number, title, file path and download state. Only the state can
 * be replaced after construction, through `setState`, so an item can be updated in place while its
 * other fields stay fixed.
 */
package com.zalvatra.player.ui.list.core.model;

import com.zalvatra.common.file.StateHolder;

public class VideoItem {
    private int mNumber;
    private String mTitle;
    private StateHolder mStateHolder;
    private String path;

    public VideoItem(int number, String title, StateHolder stateHolder, String path) {
        mNumber = number;
        mTitle = title;
        mStateHolder = stateHolder;
        this.path = path;
    }

    public int getNumber() {
        return mNumber;
    }

    public StateHolder getState() {
        return mStateHolder;
    }

    public void setState(StateHolder state) {
        mStateHolder = state;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return path;
    }

}
