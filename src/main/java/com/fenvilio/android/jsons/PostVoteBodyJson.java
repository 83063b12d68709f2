/*
 * Holds one oid string in a private field with no getter, so other code cannot read it back.
 */
package com.fenvilio.android.jsons;

public class PostVoteBodyJson {
    private String oid;

    public PostVoteBodyJson(String oid) {
        this.oid = oid;
    }

}
