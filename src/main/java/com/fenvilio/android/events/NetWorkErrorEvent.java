/*
 * Data-free event that RankRecyclerActivity answers by hiding its progress bar and showing a
 * toast.
 */
package com.fenvilio.android.events;

public class NetWorkErrorEvent {
}
