/*
 * Reports download progress for one video id as two public longs, progress and target. The vid
 * field is private and can be read only through getVid.
 */
package com.fenvilio.android.events;

public class DownloadVideoProgressEvent {
    public long progress;
    public long target;
    private String vid;

    public String getVid() {
        return vid;
    }

    public DownloadVideoProgressEvent(long progress, long target, String vid){
        this.progress = progress;
        this.target = target;
        this.vid = vid;
    }
    public long getProgress(){
        return progress;
    }
    public long getTarget(){
        return target;
    }

}
