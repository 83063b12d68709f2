/*
 * Holds a single uid string, set by the constructor.
 */
package com.fenvilio.android.jsons;

public class PostWithdrawBodyJson {
    public String uid;

    public PostWithdrawBodyJson(String uid) {
        this.uid = uid;
    }
}
