/*
 * Holds a type, id, name, avatar and smscode string. The two constructors differ only in where
 * smscode comes from: the four-argument form fills it with a fixed value, while the five-argument
 * form takes it from the caller.
 */
package com.fenvilio.android.jsons;

public class PostUsersBodyJson {
    public String type;
    public String id;
    public String name;
    public String avatar;
    public String smscode;

    public PostUsersBodyJson(String type, String id, String name, String avatar) {
        this.name = name;
        this.avatar = avatar;
        this.type = type;
        this.id = id;
        // With this constructor smscode is always the literal "1234", whatever the caller has.
        smscode = "1234";
    }

    /**
     * Use this form when the caller has its own smscode to send.
     */
    public PostUsersBodyJson(String type, String id, String name, String avatar, String smscode) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.smscode = smscode;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getSmscode() {
        return smscode;
    }
}
