/*
 * Holds a boxed error code that getError may return as null.
 */
package com.fenvilio.android.jsons;

public class WithdrawResponseJson {
    public Integer error;

    public Integer getError() {
        return error;
    }
}
