// Stand-in for the WeChat OpenSDK (a sign-in and pay service that can't be had here): WeChat's answer.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    /** 0 is success, -2 cancelled by the user. */
    public int errCode;
}
