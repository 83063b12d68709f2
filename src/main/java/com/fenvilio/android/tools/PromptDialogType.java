/*
 * Declares eight prompt kinds: Post, Vote, one withdraw success and five withdraw failure cases.
 */
package com.fenvilio.android.tools;

public enum PromptDialogType {
    Post,
    Vote,
    WithdrawSucceed,
    WithdrawFailed,
    WithdrawFailedMoneyNotEnough,
    WithdrawFailedNotHaveWeChatID,
    WithdrawFailedNotHaveWeChat,
    WithdrawFailedTooFrequent
}
