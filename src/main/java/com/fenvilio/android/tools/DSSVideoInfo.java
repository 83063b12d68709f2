package com.fenvilio.android.tools;

/**
 * One local video as read from the media store; duration is in milliseconds.
 */
public class DSSVideoInfo {
    private String path;
    private int duration;
    private String title;
    private String album;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * The duration as m:ss, e.g. 65000 ms gives "1:05".
     */
    public String getDurationString() {
        int seconds = duration / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
