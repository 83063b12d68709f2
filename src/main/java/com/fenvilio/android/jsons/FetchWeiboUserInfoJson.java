/*
 * Holds a name and an avatar_hd string, each with a getter named after the field.
 */
package com.fenvilio.android.jsons;

public class FetchWeiboUserInfoJson {
    public String avatar_hd;
    public String name;

    public String getAvatar_hd() {
        return avatar_hd;
    }

    public String getName() {
        return name;
    }
}
