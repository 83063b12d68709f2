/*
 * Holds a public jobId which, unlike BaseEvent's, starts out null.
 */
package com.fenvilio.android.events;

public class SimpleEvent {
    public String jobId;
}
