/*
 * Event carrying one message string, fixed at construction since it is final.
 */
package com.fenvilio.android.events;

public class PlayPauseEvent {
    public final String message;

    public PlayPauseEvent(String message) {
        this.message = message;
    }
}
