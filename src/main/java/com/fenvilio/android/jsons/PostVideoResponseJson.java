/*
 * Holds a single vid string in a public field, with a getter.
 */
package com.fenvilio.android.jsons;

public class PostVideoResponseJson {
    public String vid;

    public String getVid() {
        return vid;
    }
}
