package com.fenvilio.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fenvilio.android.R;
import com.fenvilio.android.tools.PromptDialog;
import com.fenvilio.android.tools.PromptDialogType;

/**
 * Asks the user to confirm the action of the "dialogType" extra. Confirming calls back the screen
 * that set callingActivity before starting this one.
 */
public class PromptDialogActivity extends AppCompatActivity {
    public static PromptDialog callingActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt_dialog);
        PromptDialogType dialogType = (PromptDialogType) getIntent().getSerializableExtra("dialogType");
        String[] texts = getResources().getStringArray(R.array.prompt_dialog_texts);
        ((TextView) findViewById(R.id.promptText)).setText(texts[dialogType.ordinal()]);
    }

    public void confirm(View view) {
        callingActivity.confirmAction();
        finish();
    }

    public void cancel(View view) {
        finish();
    }
}
