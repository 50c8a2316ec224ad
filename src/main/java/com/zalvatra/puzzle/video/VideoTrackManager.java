/*
 * Plays through an ordered list of track groups, each holding one track or a list of tracks, by
 * keeping a group index and an index inside the group. trackStarted resets to the first track of
 * the first group. Each trackEnded then steps to the next track, moving to the next group's first
 * track when the current group is used up, and returns the previous and new tracks.
 */
package com.zalvatra.puzzle.video;

import android.util.Pair;

import com.zalvatra.puzzle.utils.VideoType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoTrackManager {

    private List<List<VideoType>> playList;
    private int position = 0;
    private int innerPosition = 0;
    private VideoType currentItem;
    private VideoType lastItem;

    public VideoTrackManager() {
        playList = new ArrayList<>(1000);
    }

    public void newTrackList() {
        playList.clear();
        position = 0;
        innerPosition = 0;
        currentItem = null;
        lastItem = null;
    }

    public void addTrack(VideoType track) {
        playList.add(Collections.singletonList(track));
    }

    public void addTracks(List<VideoType> tracks) {
        playList.add(tracks);
    }


    /***
     * @return last item and new item
     */
    public Pair<VideoType, VideoType> trackEnded() {
        // With groups [A] and [B, C], trackStarted gives A, then two trackEnded calls give (A, B)
        // and (B, C); a third call passes the last group and playList.get throws.
        innerPosition++;
        List<VideoType> group = playList.get(position);
        if (group.size() <= innerPosition) {
            position++;
            innerPosition = 0;
            group = playList.get(position);
        }
        lastItem = currentItem;
        currentItem = group.get(innerPosition);
        return new Pair<>(lastItem, currentItem);
    }

    public Pair<VideoType, VideoType> trackStarted() {
        position = 0;
        innerPosition = 0;
        lastItem = null;
        // The list and its first group must not be empty, otherwise get throws.
        currentItem = playList.get(0).get(innerPosition);
        return new Pair<>(lastItem, currentItem);
    }

    public VideoType getCurrentItem() {
        return currentItem;
    }

    public VideoType getLastItem() {
        return lastItem;
    }
}
