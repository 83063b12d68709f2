/*
 * Data-free event whose only content is BaseEvent's random job id.
 */
package com.fenvilio.android.events;

public class FetchedMyVideoEvent extends BaseEvent{
}
