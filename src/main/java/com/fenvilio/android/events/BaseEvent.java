/*
 * Gives each subclass a random UUID job id, created on construction.
 */
package com.fenvilio.android.events;

import java.util.UUID;

public class BaseEvent {
    public String getJobId() {
        return jobId;
    }

    public String jobId = UUID.randomUUID().toString();
}
