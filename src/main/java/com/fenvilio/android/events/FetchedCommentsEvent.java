package com.fenvilio.android.events;

/**
 * Carries the vid whose comments were fetched besides the inherited random job id.
 */
public class FetchedCommentsEvent extends BaseEvent {
    public String vid;

    public FetchedCommentsEvent(String vid) {
        this.vid = vid;
    }
}
