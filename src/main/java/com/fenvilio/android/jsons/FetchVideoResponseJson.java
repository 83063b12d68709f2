/*
 * Wraps a list of FetchVideoResponseVideo items; getVideos returns the stored list itself, which
 * may be null.
 */
package com.fenvilio.android.jsons;

import java.util.List;

public class FetchVideoResponseJson {
    public List<FetchVideoResponseVideo> videos;

    public List<FetchVideoResponseVideo> getVideos() {
        return videos;
    }
}
