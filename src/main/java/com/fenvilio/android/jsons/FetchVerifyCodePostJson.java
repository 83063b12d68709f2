/*
 * Holds a single phone string, filled by the constructor's phoneNum argument.
 */
package com.fenvilio.android.jsons;

public class FetchVerifyCodePostJson {
    public String phone;

    public FetchVerifyCodePostJson(String phoneNum){
        this.phone = phoneNum;
    }
}
