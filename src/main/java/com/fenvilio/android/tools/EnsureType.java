/*
 * Declares two constants, Withdraw and CreateEvent.
 */
package com.fenvilio.android.tools;

public enum EnsureType {
    Withdraw,
    CreateEvent
}
