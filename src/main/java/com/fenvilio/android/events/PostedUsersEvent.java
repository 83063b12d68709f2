/*
 * Carries a type string and a boxed verifyCodeWrong flag along with the inherited job id. Being a
 * Boolean, the flag may be null.
 */
package com.fenvilio.android.events;

public class PostedUsersEvent extends BaseEvent{
    public String getType() {
        return type;
    }
    public Boolean getVerifyCodeWrong() {
        return verifyCodeWrong;
    }
    public String type;
    public Boolean verifyCodeWrong;

    public PostedUsersEvent(String type, Boolean verifyCodeWrong) {
        this.type = type;
        this.verifyCodeWrong = verifyCodeWrong;
    }

}
