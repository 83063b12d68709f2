/*
 * Builds a black, centred text label for one PostCommentBodyJson and places it inside a
 * RelativeLayout. The comment's x and y fractions are scaled by the screen's pixel size to give
 * its left and top margins. It uses the application singleton for both its context and its display
 * metrics, so FenvilioApplication must be initialised before any label is built.
 */
package com.fenvilio.android.tools;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvilio.android.FenvilioApplication;
import com.fenvilio.android.jsons.PostCommentBodyJson;

public class CommentView extends TextView {

    // x and y of the comment are fractions of the screen width and height
    public CommentView(PostCommentBodyJson commentInfoJson) {
        super(FenvilioApplication.getInstance().getApplicationContext());
        // Uses the full display size, not the parent's size, so positions are screen-relative.
        DisplayMetrics dm = FenvilioApplication.getInstance().getResources().getDisplayMetrics();
        float screenWidth  = dm.widthPixels;
        float screenHeight = dm.heightPixels;
        setBackgroundColor(Color.BLACK);
        setTextAlignment(TEXT_ALIGNMENT_CENTER);
        setTextSize(16);
        setPadding(10, 5, 10, 5);
        setText(commentInfoJson.content);
        // RelativeLayout params mean the margins only take effect when the label is added to a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Example: x "0.5" on a 1080-pixel-wide screen gives 540. The int cast truncates, and a
        // null or non-numeric x throws from Float.parseFloat.
        layoutParams.leftMargin = (int) (Float.parseFloat(commentInfoJson.x) * screenWidth);
        // Example: y "0.25" on a 1920-pixel-high screen gives a top margin of 480.
        layoutParams.topMargin = (int) (Float.parseFloat(commentInfoJson.y) * screenHeight);
        setLayoutParams(layoutParams);
        // Caps the label at 300 raw pixels, so longer text wraps instead of widening.
        setMaxWidth(300);
    }

}
