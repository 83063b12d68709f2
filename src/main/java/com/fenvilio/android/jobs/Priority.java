package com.fenvilio.android.jobs;

/**
 * Job priorities; a job with a higher number runs first.
 */
public class Priority {
    public static final int LOW = 0;
    public static final int MID = 500;
    public static final int HIGH = 1000;
}
