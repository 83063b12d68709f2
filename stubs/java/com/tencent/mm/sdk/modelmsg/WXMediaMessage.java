// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the message a share request carries.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public WXTextObject mediaObject;
    public String description;
}
