/*
 * Holds one comment: its text, an oid, x and y positions and a time, all as strings. CommentView
 * parses x and y with Float.parseFloat, so they must hold decimal numbers.
 */
package com.fenvilio.android.jsons;

public class PostCommentBodyJson {
    public String content;
    public String x;
    public String y;
    public String oid;
    public String time;

    /**
     * The arguments come in the order oid, content, x, y, time, not in field order, so callers
     * must pass oid first.
     */
    public PostCommentBodyJson(String oid, String content, String x, String y, String time) {
        this.oid = oid;
        this.content = content;
        this.x = x;
        this.y = y;
        this.time = time;
    }
}
