/*
 * Holds a single token string in a public field, with a getter.
 */
package com.fenvilio.android.jsons;

public class FetchUploadTokenJson {
    public String token;

    public String getToken() {
        return token;
    }
}
