/*
 * Data-free event whose arrival by type alone is the whole message.
 */
package com.fenvilio.android.events;

public class BindingSuccedEvent {
    public BindingSuccedEvent() {}
}
