// Stand-in for the legacy WeChat SDK class com.tencent.mm.sdk.modelmsg.WXMediaMessage (see WXAPIFactory).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
