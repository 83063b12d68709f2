/*
 * Holds one vid string in a private field with no getter, so other code cannot read it back.
 */
package com.fenvilio.android.jsons;

public class ReportVideoBodyJson {
    private String vid;

    public ReportVideoBodyJson(String vid){
        this.vid = vid;
    }
}
