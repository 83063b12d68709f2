/*
 * Wraps a list of ListEventsResponseEvent items with two flags, unread and ios_in_review, each
 * readable through a getter.
 */
package com.fenvilio.android.jsons;

import java.util.List;

public class ListEventsResponseJson {
    /**
     * Both flags are primitives and read false when never set.
     */
    public boolean ios_in_review;
    public boolean unread;
    public List<ListEventsResponseEvent> events;

    public boolean isUnread() {
        return unread;
    }

    public List<ListEventsResponseEvent> getEvents() {
        return events;
    }

    public boolean isIos_in_review() {
        return ios_in_review;
    }
}
