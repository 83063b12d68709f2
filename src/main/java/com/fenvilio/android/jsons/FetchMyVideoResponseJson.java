/*
 * Wraps a list of FetchMyVideoResponseEvent items; getEvents returns the stored list itself, which
 * may be null.
 */
package com.fenvilio.android.jsons;

import java.util.List;

public class FetchMyVideoResponseJson {
    public List<FetchMyVideoResponseEvent> events;

    public List<FetchMyVideoResponseEvent> getEvents() {
        return events;
    }
}
