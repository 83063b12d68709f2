package com.fenvilio.android.events;

/**
 * Carries the voted vid besides the inherited random job id.
 */
public class PostVoteEvent extends BaseEvent {
    private String vid;

    public PostVoteEvent(String vid) {
        this.vid = vid;
    }

    public String getVid() {
        return vid;
    }
}
