/*
 * Holds a posted flag and a voted string behind getters and setters. Unlike most of the
 * neighbouring holders, its fields are private, so they change only through the setters.
 */
package com.fenvilio.android.jsons;

public class FetchStatusResponseJson {
    /**
     * Primitive boolean, so it reads false until set, never null.
     */
    private boolean posted;
    private String voted;

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        this.posted = posted;
    }

    public String getVoted() {
        return voted;
    }

    public void setVoted(String voted) {
        this.voted = voted;
    }

}
