/*
 * Receives the auth response that the SDK hands back by intent, checks it against the pending
 * request in the "share-points" preferences, stores the code when it matches, and then returns to
 * MainActivity. Both onCreate and onNewIntent pass the intent to handleIntent, which calls back
 * onReq or onResp on this activity. onReq only closes the activity. The SDK handle is built from
 * the app id that is read from preferences in onCreate.
 */
package com.solvizo.sharepoints.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solvizo.sharepoints.FontActivity;
import com.solvizo.sharepoints.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WXEntryActivity extends FontActivity implements IWXAPIEventHandler {
    private IWXAPI wx;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        SharedPreferences preferences = this.getSharedPreferences("share-points", MODE_PRIVATE);
        this.wx = WXAPIFactory.createWXAPI(this, preferences.getString("wechatPayAppId", ""));
        // If handleIntent rejects the intent, no callback will arrive, so the activity closes at
        // once instead of staying open with nothing to do.
        if (!this.wx.handleIntent(this.getIntent(), this)) {
            this.finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery. wx is already set, because
        // onCreate ran first.
        this.setIntent(intent);
        this.wx.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        this.finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        SharedPreferences preferences = this.getSharedPreferences("share-points", MODE_PRIVATE);
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp)resp;
            // The auth code is kept only for the pending request of the logged-in user.
            boolean authorized = false;
            // All checks must pass. The defaults differ on purpose: if both user ids are missing,
            // 0 is compared with -1 and the check fails.
            if (authResp.errCode == 0
                    && authResp.state != null
                    && authResp.state.equals(preferences.getString("wechatAuthState", ""))
                    && preferences.getLong("wechatAuthUser", 0L) == preferences.getLong("userId", -1L)
                    && preferences.getBoolean("loggedIn", false)) {
                authorized = true;
            }

            (authorized ? preferences.edit().putString("wechatAuthCode", authResp.code) : preferences.edit()).remove("wechatAuthState").apply();
        }

        // Every response, whether auth or not, leads back to MainActivity.
        Intent intent = new Intent(this, MainActivity.class);
        // Returns to an existing MainActivity and clears what sits above it instead of stacking a
        // new one.
        this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        this.finish();
    }
}
