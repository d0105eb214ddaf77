/*
 * Receives callbacks from the WeChat client and hands the intent to the WeChat SDK, using the app
 * id cached by WechatBridge. The SDK routes requests to onReq, which passes any messageExt text
 * from a ShowMessageFromWX request to WechatBridge.returnToGame. It routes responses to onResp,
 * which passes an empty string. If the app id is missing or the SDK rejects the intent, the
 * Activity finishes without returning to the game.
 */
package com.calvozo.FJH.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvozo.fjh.payment.WechatBridge;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "FJH-WXEntry";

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
        // 微信小程序回跳入口：交给微信 SDK 解析回调。
        String appId = WechatBridge.readCachedAppId(this);
        // Without a cached id no API instance can be built, so the callback is dropped.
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
        String wxExtInfo = "";
        // Other request types, or a missing message or messageExt, leave wxExtInfo empty.
        if (req instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
            if (showReq.message != null && showReq.message.messageExt != null) {
                wxExtInfo = showReq.message.messageExt;
            }
        }
        WechatBridge.returnToGame(this, wxExtInfo, true);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "Wechat mini program returned to app.");
        // Every response, whatever its error code, returns to the game with empty extra info.
        WechatBridge.returnToGame(this, "", true);
        finish();
    }
}
