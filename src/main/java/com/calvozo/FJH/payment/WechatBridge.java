/*
 * Gives Unity static entry points that start a WeChat APP payment or launch a WeChat Mini Program.
 * Each entry point parses a JSON string, checks its fields, creates and registers an IWXAPI for
 * the appId, stores that appId in SharedPreferences, sends the request and returns a status
 * string. Two volatile static fields carry callback state between threads. The last callback error
 * code is set, read and reset through plain accessors. The mini-program return flag is raised by
 * returnToGame and read-and-cleared by consumeMiniProgramReturned.
 */
package com.calvozo.fjh.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Wechat APP payment and WeChat Mini Program launching from Unity.
 *
 * Unity passes a JSON string and receives a status code such as STARTED,
 * NO_ACTIVITY, WECHAT_APP_ID_MISSING, NO_WECHAT_API, WECHAT_NOT_INSTALLED,
 * REGISTER_FAILED, SEND_FAILED, SDK_NOT_FOUND, INVALID_PAY_PARAMS,
 * INVALID_MINI_PROGRAM_PARAMS, MINI_PROGRAM_ORIGINAL_ID_MISSING or
 * INVALID_MINI_PROGRAM_PATH.
 */
public final class WechatBridge {

    /**
     * SharedPreferences file and key under which cacheAppId writes, and readCachedAppId reads, the
     * appId of the last successful registration.
     */
    private static final String PREF_NAME = "fjh_payment_sdk";
    private static final String PREF_WECHAT_APP_ID = "wechat_app_id";
    private static final String TAG = "FJH-WechatBridge";

    /**
     * Integer.MIN_VALUE is the sentinel for "no callback recorded"; volatile makes a value written
     * on one thread visible to a reader on another.
     */
    private static volatile int lastCallbackErrCode = Integer.MIN_VALUE;
    /**
     * Raised only by returnToGame when fromMiniProgram is true, and lowered only by
     * consumeMiniProgramReturned.
     */
    private static volatile boolean miniProgramReturned;

    private WechatBridge() {
    }

    public static int getLastCallbackErrCode() {
        return lastCallbackErrCode;
    }

    public static void setLastCallbackErrCode(int errCode) {
        lastCallbackErrCode = errCode;
    }

    public static void clearLastCallbackErrCode() {
        lastCallbackErrCode = Integer.MIN_VALUE;
    }

    public static boolean consumeMiniProgramReturned() {
        // Read then clear, so a single return is reported once; a second call gives false until
        // returnToGame raises the flag again.
        boolean returned = miniProgramReturned;
        miniProgramReturned = false;
        return returned;
    }

    /**
     * Brings the game's launch activity back to the foreground after a Wechat callback.
     */
    public static void returnToGame(Activity activity, String appParameter, boolean fromMiniProgram) {
        if (activity == null) {
            return;
        }
        if (fromMiniProgram) {
            // The flag is set before the launch intent is looked up, so the return is recorded
            // even when no launch activity is found.
            miniProgramReturned = true;
        }
        try {
            Intent intent = activity.getPackageManager()
                    .getLaunchIntentForPackage(activity.getPackageName());
            if (intent == null) {
                Log.w(TAG, "Game launch activity not found for Wechat callback.");
                return;
            }
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the launch activity
            // instead of stacking a new one above the callback screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The extra is attached only for a non-empty parameter, so a receiver sees no extra at
            // all when the parameter is null or "".
            if (appParameter != null && appParameter.length() > 0) {
                intent.putExtra("fjh_wechat_app_parameter", appParameter);
            }
            activity.startActivity(intent);
        } catch (Throwable e) {
            // Failures are only logged; the caller gets no result either way.
            Log.e(TAG, "Failed to return game to foreground.", e);
        }
    }

    /**
     * Returns true when the Wechat app is installed on the device.
     */
    public static boolean isInstalled() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        try {
            // Tests the package by name without the SDK or an appId; a lookup exception means the
            // app is absent.
            activity.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Register the Wechat appId and launch the native Wechat payment UI.
     *
     * @param payParamsJson JSON string passed from the Unity client.
     * @return receiver code: STARTED or a rejection reason.
     */
    public static String pay(String payParamsJson) {
        // Checks run in a fixed order, so blank input with no activity reports INVALID_PAY_PARAMS,
        // not NO_ACTIVITY.
        if (payParamsJson == null || payParamsJson.trim().length() == 0) {
            return "INVALID_PAY_PARAMS";
        }
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return "NO_ACTIVITY";
        }
        try {
            JSONObject json = new JSONObject(payParamsJson);
            // Aliases are tried left to right, so "appId" wins over "appid" when both are
            // non-blank.
            String appId = firstNonEmpty(json, "appId", "appid");
            if (appId.length() == 0) {
                return "WECHAT_APP_ID_MISSING";
            }
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
            if (api == null) return "NO_WECHAT_API";
            if (!api.isWXAppInstalled()) return "WECHAT_NOT_INSTALLED";
            if (!api.registerApp(appId)) return "REGISTER_FAILED";

            // The appId is cached right after registration and before the pay fields are checked,
            // so a request later rejected as INVALID_PAY_PARAMS still updates the cache.
            cacheAppId(activity, appId);

            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = firstNonEmpty(json, "partnerId", "partnerid", "mchId", "mch_id");
            req.prepayId = firstNonEmpty(json, "prepayId", "prepayid");
            req.packageValue = firstNonEmpty(json, "packageValue", "package");
            req.nonceStr = firstNonEmpty(json, "nonceStr", "noncestr");
            req.timeStamp = firstNonEmpty(json, "timeStamp", "timestamp");
            req.sign = firstNonEmpty(json, "sign", "paySign");

            // Every field is required, package must be exactly "Sign=WXPay", and the timestamp
            // must be exactly ten digits: "1234567890" passes, while "123456789" or a
            // thirteen-digit value fails.
            boolean payParamsValid =
                    req.partnerId.length() != 0 && req.prepayId.length() != 0
                    && req.nonceStr.length() != 0 && req.timeStamp.length() != 0
                    && req.sign.length() != 0
                    && "Sign=WXPay".equals(req.packageValue)
                    && req.timeStamp.matches("^[0-9]{10}$");
            if (!payParamsValid) return "INVALID_PAY_PARAMS";

            // STARTED means only that the SDK accepted the request; the payment outcome is not
            // known here.
            return api.sendReq(req) ? "STARTED" : "SEND_FAILED";
        } catch (Throwable t) {
            // Catching Throwable maps malformed JSON as well as missing SDK classes, which raise
            // errors rather than exceptions, to SDK_NOT_FOUND.
            Log.e(TAG, "Wechat SDK call failed.", t);
            return "SDK_NOT_FOUND";
        }
    }

    /**
     * Open a WeChat Mini Program from a mobile APP session. The caller supplies the
     * mobile APP AppId and original mini-program ID.
     */
    public static String launchMiniProgram(String miniProgramRequestJson) {
        if (miniProgramRequestJson == null || miniProgramRequestJson.trim().length() == 0) {
            return "INVALID_MINI_PROGRAM_PARAMS";
        }
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return "NO_ACTIVITY";
        }
        try {
            JSONObject json = new JSONObject(miniProgramRequestJson);
            // Uses its own key aliases, "appAppId" or "mobileAppId", not the "appId" keys read by
            // pay.
            String appId = firstNonEmpty(json, "appAppId", "mobileAppId");
            String userName = firstNonEmpty(json, "userName", "miniProgramOriginalId");
            String path = firstNonEmpty(json, "path");
            // The appId must be "wx" plus exactly 16 letters or digits (18 characters); a present
            // but malformed value still reports WECHAT_APP_ID_MISSING.
            if (!appId.matches("^wx[A-Za-z0-9]{16}$"))
                return "WECHAT_APP_ID_MISSING";
            // The original ID must be "gh_" followed by 10 to 64 letters or digits.
            if (!userName.matches("^gh_[A-Za-z0-9]{10,64}$"))
                return "MINI_PROGRAM_ORIGINAL_ID_MISSING";
            // The path is required, at most 1024 characters, and may not contain a scheme
            // separator.
            if (path.length() == 0 || path.length() > 1024 || path.contains("://"))
                return "INVALID_MINI_PROGRAM_PATH";

            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
            if (api == null) return "NO_WECHAT_API";
            if (!api.isWXAppInstalled()) return "WECHAT_NOT_INSTALLED";
            if (!api.registerApp(appId)) return "REGISTER_FAILED";
            // Unlike pay, all fields have been checked before the appId is cached.
            cacheAppId(activity, appId);

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = userName;
            req.path = path;
            // Read from "miniProgramType" or "envVersion"; a missing value resolves to release.
            req.miniprogramType = resolveMiniProgramType(
                    firstNonEmpty(json, "miniProgramType", "envVersion"));
            return api.sendReq(req) ? "STARTED" : "SEND_FAILED";
        } catch (Throwable t) {
            Log.e(TAG, "Wechat mini program launch failed.", t);
            return "SDK_NOT_FOUND";
        }
    }

    /**
     * Returns the last cached Wechat appId, or an empty string.
     */
    public static String readCachedAppId(Context context) {
        // A null context or a key never cached both yield "".
        if (context == null) return "";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(PREF_WECHAT_APP_ID, "");
    }

    private static void cacheAppId(Context context, String appId) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a following readCachedAppId sees the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(PREF_WECHAT_APP_ID, appId)
               .apply();
    }

    private static String firstNonEmpty(JSONObject json, String... names) {
        for (String name : names) {
            // optString turns non-string values into text, so a numeric timestamp 1234567890
            // becomes "1234567890"; a whitespace-only value counts as missing and the next alias
            // is tried.
            String value = json.optString(name, "");
            if (value != null && value.trim().length() > 0) return value.trim();
        }
        return "";
    }

    /** Maps the environment name to 2 (preview), 1 (test) or 0 (release). */
    private static int resolveMiniProgramType(String rawType) {
        // Matching ignores case and surrounding spaces, so " Develop " gives preview.
        String value = rawType == null ? "" : rawType.trim().toLowerCase();
        if ("develop".equals(value) || "preview".equals(value)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        }
        if ("trial".equals(value) || "test".equals(value)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        }
        // Any other value, including "" and "release", selects the release build.
        return WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
    }
}
