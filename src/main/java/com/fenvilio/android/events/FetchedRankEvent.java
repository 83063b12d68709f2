/*
 * Its inherited job id is the SnappyDB key that RankRecyclerActivity reads the rank response from.
 */
package com.fenvilio.android.events;

public class FetchedRankEvent extends BaseEvent{
}
