/*
 * Builds a fixed-size overlay holding a text input, a cancel button and a blank drag area, all
 * placed with RelativeLayout margins in raw pixels. The three children are public so the owner can
 * attach listeners. The view sets no input, click or touch handler of its own. The drag area is
 * added last, so it is drawn on top and is offered touches before the children beneath it.
 */
package com.fenvilio.android.tools;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class PostDanmuView extends RelativeLayout {
    public EditText commentInputText;
    public View dragView;
    public Button cancelButton;
    public PostDanmuView(Context context) {
        super(context);
        commentInputText = new EditText(context);
        commentInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // IME_ACTION_SEND asks the keyboard for a Send key; this view registers no listener for
        // that action itself.
        commentInputText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // setSingleLine runs after setInputType and before setMaxLines, so whichever call comes
        // later wins where their settings overlap. Reordering these three lines changes how the
        // field wraps.
        commentInputText.setSingleLine(true);
        commentInputText.setMaxLines(5);
        dragView = new View(context);
        cancelButton = new Button(context);
        cancelButton.setText("取消");
        cancelButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        addView(commentInputText);
        addView(cancelButton);
        // Added after the input and button, so it sits above them. Its 400 by 100 area covers the
        // 400-pixel-wide input at the top-left.
        addView(dragView);
        LayoutParams commentLP = new LayoutParams(400, RelativeLayout.LayoutParams.WRAP_CONTENT);
        commentLP.rightMargin = 10;
        commentInputText.setLayoutParams(commentLP);
        LayoutParams cancelLP = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 100);
        // The input is 400 pixels wide, so a left margin of 450 leaves a 50-pixel gap before the
        // button. The input's right margin does not move the button.
        cancelLP.leftMargin = 450;
        cancelButton.setLayoutParams(cancelLP);
        dragView.setLayoutParams(new LayoutParams(400, 100));
        // Because the class extends RelativeLayout, LayoutParams here is
        // RelativeLayout.LayoutParams. The 200 and 400 margins only apply inside a RelativeLayout
        // parent.
        LayoutParams layoutParams = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 400;
        layoutParams.leftMargin = 200;
        setLayoutParams(layoutParams);
    }
}
