/*
 * Holds a single say string in a public field, with a getter.
 */
package com.fenvilio.android.jsons;

public class FetchShareSayJson {
    public String say;

    public String getSay() {
        return say;
    }
}
