// Stand-in for the legacy WeChat SDK class com.tencent.mm.sdk.modelmsg.WXWebpageObject (see WXAPIFactory).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

    public String webpageUrl;
}
