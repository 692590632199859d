// Stand-in for the legacy WeChat SDK class com.tencent.mm.sdk.modelbase.BaseReq (see WXAPIFactory).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
