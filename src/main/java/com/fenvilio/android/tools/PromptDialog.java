package com.fenvilio.android.tools;

/**
 * Single-method callback, so implementers only supply the confirm action.
 */
public interface PromptDialog {
    // Called when the user confirms the prompt
    void confirmAction();
}
