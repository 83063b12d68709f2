package com.fenvilio.android.jsons;

/**
 * Holds one video's vid, url and cover strings and a won flag, each with a getter.
 */
public class FetchVideoResponseVideo {
    public String vid;
    public String url;
    public String cover;
    /**
     * Primitive boolean, so isWon returns false when no value was set, never null.
     */
    public boolean won;

    public boolean isWon() {
        return won;
    }

    public String getVid() {
        return vid;
    }

    public String getUrl() {
        return url;
    }

    public String getCover() {
        return cover;
    }
}
