/*
 * Holds a user record of nine strings and one integer: location, avatar url, ids, language,
 * nickname, a privilege array and a sex code. Each field is public and has a plain getter that
 * returns the stored value with no checks or conversion.
 */
package com.fenvilio.android.jsons;

public class FetchWXUserInfoJson {
    public String province;
    public String headimgurl;
    public String openid;
    public String language;
    /**
     * getPrivilege hands back this array itself, not a copy, so a caller that changes an element
     * changes this object.
     */
    public String[] privilege;
    public String country;
    public String city;
    /**
     * Boxed Integer, so it is null when absent; unboxing it with no check throws
     * NullPointerException.
     */
    public Integer sex;
    public String unionid;
    public String nickname;

    public String getProvince() {
        return province;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getOpenid() {
        return openid;
    }

    public String getLanguage() {
        return language;
    }

    public String[] getPrivilege() {
        return privilege;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;

    }

    public Integer getSex() {
        return sex;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }
}
