/*
 * Receives payment results from the SDK, records that a payment came back, shows a toast and
 * closes. Intents reach onResp through handleIntent in the same way as in WXEntryActivity.
 */
package com.solvizo.sharepoints.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.solvizo.sharepoints.FontActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends FontActivity implements IWXAPIEventHandler {
    private IWXAPI wx;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences preferences = this.getSharedPreferences("share-points", MODE_PRIVATE);
        this.wx = WXAPIFactory.createWXAPI(this, preferences.getString("wechatPayAppId", ""));
        if (!this.wx.handleIntent(this.getIntent(), this)) {
            this.finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.wx.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        this.finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The flag is written before errCode is read, so it is set for every result, including
        // failures and cancels.
        this.getSharedPreferences("share-points", MODE_PRIVATE).edit().putBoolean("wechatPaymentReturned", true).apply();
        // The default covers every errCode other than 0 and -2. Even code 0 only says that the
        // server's receipt decides the outcome, so success is never claimed here.
        String message = "支付未完成，请稍后查询";
        if (resp.errCode == 0) {
            message = "支付结果以服务端到账为准";
        } else if (resp.errCode == -2) {
            message = "已取消支付";
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        this.finish();
    }
}
