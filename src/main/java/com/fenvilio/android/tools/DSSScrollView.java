package com.fenvilio.android.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The thumbnail strip's scroll view; the screens keep the number of thumbnails and a stop flag on
 * it.
 */
public class DSSScrollView extends HorizontalScrollView {
    public int imageViewCount;
    public boolean willStop;

    public DSSScrollView(Context context) {
        super(context);
    }

    public DSSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
