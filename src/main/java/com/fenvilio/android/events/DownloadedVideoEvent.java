/*
 * Pairs a video id with a file path, together with the random job id inherited from BaseEvent.
 */
package com.fenvilio.android.events;

public class DownloadedVideoEvent extends BaseEvent{
    public String vid;

    public String getFilePath() {
        return filePath;
    }

    private String filePath;
    public DownloadedVideoEvent(String vid, String path) {
        this.vid = vid;
        this.filePath = path;
    }
    public String getVid() {return vid;}

}
