package com.fenvilio.android.jsons;

/**
 * Status request body with the user and event ids, stored as given.
 */
public class FetchStatusRequestJson {
    public String uid;
    public String eid;

    public FetchStatusRequestJson(String uid, String eid) {
        this.uid = uid;
        this.eid = eid;
    }
}
