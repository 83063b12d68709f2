/*
 * Event carrying a single video path, readable directly or through getPath.
 */
package com.fenvilio.android.events;

public class ChangeVideoBitEvent {
    public String path;

    public ChangeVideoBitEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
