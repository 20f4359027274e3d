package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK (a billing service): a request handed to WeChat. */
public abstract class BaseReq {
}
