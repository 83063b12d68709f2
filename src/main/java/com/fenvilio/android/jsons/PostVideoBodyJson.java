/*
 * Holds a key and an oid string; note the constructor takes key first, then oid.
 */
package com.fenvilio.android.jsons;

public class PostVideoBodyJson {
    public String oid;
    public String key;

    public PostVideoBodyJson(String key, String oid) {
        this.key = key;
        this.oid = oid;
    }
}
