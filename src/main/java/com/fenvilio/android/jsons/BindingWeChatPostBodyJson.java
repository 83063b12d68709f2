/*
 * Holds one unionid string, set by the constructor and kept in a public field so it can be read or
 * serialized directly.
 */
package com.fenvilio.android.jsons;

public class BindingWeChatPostBodyJson {
    public String unionid;

    public BindingWeChatPostBodyJson(String unionid) {
        this.unionid = unionid;
    }
}
