/*
 * Holds one sponsor's name and avatar strings, each with a getter.
 */
package com.fenvilio.android.jsons;

public class RankResponseSponsor {
    public String name;
    public String avatar;

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
