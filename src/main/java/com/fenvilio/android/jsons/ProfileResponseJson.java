/*
 * Holds a money amount and two unread flags as public primitives, which read 0 and false when
 * unset.
 */
package com.fenvilio.android.jsons;

public class ProfileResponseJson {
    public float money;
    public boolean vunread;
    public boolean punread;
}
