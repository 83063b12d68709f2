/*
 * Exposes one private int error through a getter and has no setter; it reads 0 if never set.
 */
package com.fenvilio.android.jsons;

public class SingleErrorResponseJson {
    private int error;

    public int getError() {
        return error;
    }
}
