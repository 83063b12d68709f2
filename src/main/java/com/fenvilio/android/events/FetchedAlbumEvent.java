/*
 * Carries video info grouped as a list of lists. The constructor replaces the empty default list,
 * so passing null leaves the field null.
 */
package com.fenvilio.android.events;

import com.fenvilio.android.tools.DSSVideoInfo;

import java.util.ArrayList;
import java.util.List;

public class FetchedAlbumEvent {
    private List<List<DSSVideoInfo>> videoInfos = new ArrayList<>();

    public List<List<DSSVideoInfo>> getVideoInfos() {
        return videoInfos;
    }

    public FetchedAlbumEvent(List<List<DSSVideoInfo>> videoInfos) {
        this.videoInfos = videoInfos;
    }
}
