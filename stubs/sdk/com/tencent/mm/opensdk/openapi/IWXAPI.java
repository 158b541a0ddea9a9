// Stand-in for the WeChat OpenSDK (a sign-in and pay service that can't be had here).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    /**
     * Hands a callback intent's answer to the handler. Here the answer comes in the extras
     * "wx.type" ("auth" or "pay"), "wx.errCode", "wx.code" and "wx.state"; false when there is none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
