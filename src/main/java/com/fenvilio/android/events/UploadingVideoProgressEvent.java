/*
 * Carries upload progress as a single double percent, readable directly or through getPercent.
 */
package com.fenvilio.android.events;

public class UploadingVideoProgressEvent{
    public double percent;

    public UploadingVideoProgressEvent(double percent) {
        this.percent = percent;
    }

    public double getPercent() {
        return percent;
    }
}
