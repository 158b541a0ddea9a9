// Stand-in for the WeChat OpenSDK (a sign-in and pay service that can't be had here).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    /**
     * Hands a callback intent's answer to the handler. Here the answer comes in the extras
     * "wx.type" ("auth" or "pay"), "wx.errCode", "wx.code" and "wx.state"; false when there is none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Sends a request to WeChat; false when it could not be sent, as always here (WeChat is not installed). */
    boolean sendReq(BaseReq req);
}
