/*
 * Receives WeChat payment callbacks, lets the WeChat SDK parse them with the app id cached by
 * WechatBridge, and stores the response's errCode in WechatBridge before returning to the game.
 * Requests are not forwarded; onReq only closes the Activity. A missing app id or a rejected
 * intent ends the Activity without touching WechatBridge.
 */
package com.calvozo.FJH.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvozo.fjh.payment.WechatBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "FJH-WXPayEntry";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when this Activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // 把微信支付结果交给微信 SDK 解析，再把结果写入 WechatBridge。
        String appId = WechatBridge.readCachedAppId(this);
        if (appId.length() == 0) {
            Log.w(TAG, "Wechat appId missing for callback. Ignore callback.");
            finish();
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(this, appId, false);
        // A null api or a rejected intent is finished here; accepted intents are finished by onReq
        // or onResp.
        if (api == null || !api.handleIntent(intent, this)) {
            Log.w(TAG, "Wechat callback handleIntent failed.");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 这里仅关闭中转页。
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A null response logs an empty code and leaves the stored errCode unchanged, but still
        // returns to the game.
        Log.i(TAG, "Wechat pay callback errCode=" + (resp == null ? "" : resp.errCode));
        if (resp != null) WechatBridge.setLastCallbackErrCode(resp.errCode);
        WechatBridge.returnToGame(this, "", false);
        finish();
    }
}
