/*
 * Holds a list of PostCommentBodyJson entries, the same type CommentView turns into on-screen
 * labels.
 */
package com.fenvilio.android.jsons;

import java.util.List;

public class VideoCommentsJson {
    public List<PostCommentBodyJson> comments;
}
