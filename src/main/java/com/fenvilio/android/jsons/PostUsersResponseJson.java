/*
 * Holds a uid string and a boxed error code; either getter may return null.
 */
package com.fenvilio.android.jsons;

public class PostUsersResponseJson {
    public String uid;
    public Integer error;

    public String getUid() {
        return uid;
    }

    public Integer getError() {
        return error;
    }
}
