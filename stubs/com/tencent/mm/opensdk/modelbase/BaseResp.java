package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK (a billing service): WeChat's answer to a request. */
public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();
}
