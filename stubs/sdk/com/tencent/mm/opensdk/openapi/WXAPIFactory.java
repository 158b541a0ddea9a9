// Stand-in for the WeChat OpenSDK (a sign-in and pay service that can't be had here): WeChat is never
// installed, so nothing is sent to it; callback intents are read from their extras.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String type = intent == null ? null : intent.getStringExtra("wx.type");
                BaseResp resp;
                if ("auth".equals(type)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("wx.code");
                    auth.state = intent.getStringExtra("wx.state");
                    resp = auth;
                } else if ("pay".equals(type)) {
                    resp = new BaseResp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("wx.errCode", -1);
                handler.onResp(resp);
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
