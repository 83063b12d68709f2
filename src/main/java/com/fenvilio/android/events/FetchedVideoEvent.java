package com.fenvilio.android.events;

public class FetchedVideoEvent extends BaseEvent {
}
