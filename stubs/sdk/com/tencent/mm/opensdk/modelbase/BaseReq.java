// Stand-in for the WeChat OpenSDK (a sign-in and pay service that can't be had here): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
