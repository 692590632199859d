// Stand-in for the legacy WeChat SDK class com.tencent.mm.sdk.modelbase.BaseResp (see WXAPIFactory).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {

    /** 0: done; -2: the user cancelled. */
    public int errCode;
}
