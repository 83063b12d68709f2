/*
 * Data-free event; receiving this type is the whole message.
 */
package com.fenvilio.android.events;

public class WeChatLoginSucessfulEvent {
}
