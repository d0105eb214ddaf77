/*
 * Static entry points that Unity C# calls to check for the Alipay client, start a payment and open
 * a mini-program page through an alipays URL. pay validates the order, sets the SDK environment
 * and registers the order's app_id. It then runs the blocking payV2 on a new worker thread and
 * returns STARTED at once; the final resultStatus later lands in the shared volatile
 * lastResultStatus, which C# reads with getLastResultStatus and resets with clearLastResultStatus.
 * launchMiniProgram validates the URL, then hands it to helpers that move the Activity start onto
 * the UI thread when needed and map each failure to a status string.
 */
package com.calvozo.fjh.payment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.AlipayApi;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 支付宝 Unity 安卓桥接。
 * <p>
 * C# 只能调用静态方法，Alipay SDK 初始化、支付拉起和小程序拉起都集中在这里。
 * </p>
 */
public final class AlipayBridge {
    private static final String TAG = "FJH-AlipayBridge";
    /**
     * Package checked for the production client; mini-program intents are first pinned to this
     * package.
     */
    private static final String ALIPAY_ONLINE_PACKAGE = "com.eg.android.AlipayGphone";
    /**
     * Checked instead of the production package when isInstalled is asked about the sandbox.
     */
    private static final String ALIPAY_SANDBOX_PACKAGE = "com.eg.android.AlipayGphoneRC";
    /**
     * Written by the payment worker thread and read from the caller's thread, so it is volatile.
     * It is empty until a payment finishes or after clearLastResultStatus. A finished payment
     * stores the SDK resultStatus, an empty string if the map or key was missing, or EXCEPTION if
     * the SDK threw, so empty alone cannot tell pending from a missing status.
     */
    private static volatile String lastResultStatus = "";

    private AlipayBridge() {}

    public static String getLastResultStatus() { return lastResultStatus; }

    public static void clearLastResultStatus() { lastResultStatus = ""; }

    /**
     * 检测 C# 当前使用的支付宝环境对应的客户端是否安装。
     */
    public static boolean isInstalled(boolean sandbox) {
        // Returns false rather than failing when Unity has no current Activity, since the package
        // manager is reached through it.
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        return isPackageInstalled(activity, sandbox ? ALIPAY_SANDBOX_PACKAGE : ALIPAY_ONLINE_PACKAGE);
    }

    /**
     * 使用支付宝官方 Alipays Scheme 打开正式版 App 内页小程序。
     * 只做已安装、必填字段和官方 URL 结构校验；Android 结果只表示系统路由已匹配。
     */
    public static String launchMiniProgram(String launchJson) {
        // Blank input gets the same code as a malformed URL, so callers cannot tell the two apart.
        if (launchJson == null || launchJson.trim().length() == 0) {
            return "INVALID_ALIPAY_MINI_PROGRAM_PARAMS";
        }
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return "NO_ACTIVITY";
        // Only the production client is checked here, whatever environment pay uses, because the
        // intent is first pinned to that package.
        if (!isPackageInstalled(activity, ALIPAY_ONLINE_PACKAGE)) {
            return "ALIPAY_NOT_INSTALLED";
        }
        try {
            JSONObject value = new JSONObject(launchJson);
            // A missing launchUrl parses to an empty Uri with no scheme, which fails the scheme
            // check below.
            Uri target = Uri.parse(value.optString("launchUrl", "").trim());
            String appId = target.getQueryParameter("appId");
            String page = target.getQueryParameter("page");
            String thirdPartSchema = target.getQueryParameter("thirdPartSchema");
            if (!"alipays".equalsIgnoreCase(target.getScheme())
                    || !"platformapi".equalsIgnoreCase(target.getHost())
                    || !"/startapp".equals(target.getPath())
                    || appId == null || !appId.matches("^[0-9]{8,32}$")
                    || page == null || page.trim().length() == 0
                    || !"fjhpay://payment/".equals(thirdPartSchema)) {
                return "INVALID_ALIPAY_MINI_PROGRAM_PARAMS";
            }
            return launchTrustedMiniProgramIntent(activity, target);
        } catch (Throwable err) {
            Log.e(TAG, "Alipay mini-program validation failed. ErrorType=" + err.getClass().getSimpleName());
            return "START_FAILED";
        }
    }

    private static String launchTrustedMiniProgramIntent(final Activity activity, final Uri target) {
        // On the main thread the launch runs inline and its result is returned with no latch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return launchTrustedMiniProgramIntentOnMainThread(activity, target);
        }
        // Unity C# may call native bridge APIs from any managed thread, so the launch is
        // dispatched to the UI thread and awaited here for up to five seconds.
        final AtomicReference<String> result = new AtomicReference<String>("START_FAILED");
        final CountDownLatch finished = new CountDownLatch(1);
        try {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        result.set(launchTrustedMiniProgramIntentOnMainThread(activity, target));
                    } finally {
                        // Counting down in finally releases the waiting thread whatever the launch
                        // does.
                        finished.countDown();
                    }
                }
            });
            // After a timeout the posted task may still run later and start the Activity, even
            // though the caller already got START_TIMEOUT.
            if (!finished.await(5, TimeUnit.SECONDS)) {
                Log.e(TAG, "Alipay mini-program launch timed out while waiting for the Android main thread.");
                return "START_TIMEOUT";
            }
            return result.get();
        } catch (InterruptedException err) {
            // Restores the interrupt flag that await cleared, so code further up the calling
            // thread can still see it.
            Thread.currentThread().interrupt();
            Log.e(TAG, "Alipay mini-program launch was interrupted.");
            return "START_FAILED";
        } catch (Throwable err) {
            Log.e(TAG, "Alipay mini-program main-thread dispatch failed. ErrorType=" + err.getClass().getSimpleName());
            return "START_FAILED";
        }
    }

    /**
     * The first attempt pins the intent to the production package. Only an
     * ActivityNotFoundException on a device matched by the manufacturer check retries without the
     * package, letting the system pick any handler for the URL.
     */
    private static String launchTrustedMiniProgramIntentOnMainThread(Activity activity, Uri target) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, target);
            intent.setPackage(ALIPAY_ONLINE_PACKAGE);
            activity.startActivity(intent);
            return "STARTED";
        } catch (ActivityNotFoundException err) {
            if (isHuaweiDevice()) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                    Log.i(TAG, "Alipay mini-program launched through the Harmony compatibility route.");
                    return "STARTED";
                } catch (ActivityNotFoundException compatibilityErr) {
                    Log.e(TAG, "Harmony did not expose an Alipay mini-program scheme handler.");
                    return "ALIPAY_SCHEME_UNAVAILABLE";
                } catch (SecurityException compatibilityErr) {
                    Log.e(TAG, "Harmony blocked the Alipay mini-program Activity launch.");
                    return "ALIPAY_SCHEME_BLOCKED";
                } catch (Throwable compatibilityErr) {
                    Log.e(TAG, "Harmony Alipay mini-program launch failed. ErrorType=" + compatibilityErr.getClass().getSimpleName());
                    return "START_FAILED";
                }
            }
            // Reached on any other device when the pinned package has no matching Activity.
            Log.e(TAG, "Alipay mini-program Activity was not found for the official package.");
            return "ALIPAY_SCHEME_UNAVAILABLE";
        } catch (SecurityException err) {
            Log.e(TAG, "Android blocked the Alipay mini-program Activity launch.");
            return "ALIPAY_SCHEME_BLOCKED";
        } catch (Throwable err) {
            Log.e(TAG, "Alipay mini-program Activity launch failed. ErrorType=" + err.getClass().getSimpleName());
            return "START_FAILED";
        }
    }

    /**
     * Trims and lowercases Build.MANUFACTURER and Build.BRAND with Locale.ROOT, so locale-specific
     * case rules cannot change the match. A null field counts as empty and never matches.
     */
    private static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String brand = Build.BRAND == null ? "" : Build.BRAND.trim();
        return "huawei".equals(manufacturer.toLowerCase(Locale.ROOT))
                || "huawei".equals(brand.toLowerCase(Locale.ROOT));
    }

    /**
     * 拉起支付宝支付。实际调用 PayTask.payV2 会阻塞，必须放到后台线程执行以免锁死 Unity 主线程。
     *
     * @param orderInfo     完整 orderInfo 字符串。
     * @param sandbox       是否走沙箱环境。
     * @return 即时同步检测结果：STARTED / EMPTY_ORDER / NO_ACTIVITY /
     *         ALIPAY_NOT_INSTALLED / ENV_CONFIG_FAILED /
     *         ALIPAY_APP_ID_MISSING / APP_REGISTRATION_FAILED。支付最终结果异步写入 lastResultStatus。
     */
    public static String pay(final String orderInfo, boolean sandbox) {
        // None of the early returns writes lastResultStatus, so a stale value from an earlier
        // payment stays until cleared.
        if (orderInfo == null || orderInfo.trim().length() == 0) {
            return "EMPTY_ORDER";
        }
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return "NO_ACTIVITY";
        }
        // Unlike the mini-program path, this follows the sandbox flag, so a sandbox payment
        // requires the sandbox client.
        if (!isInstalled(sandbox)) {
            Log.w(TAG, "Required Alipay client is not installed. Sandbox=" + sandbox);
            return "ALIPAY_NOT_INSTALLED";
        }
        try {
            // 环境切换在 payV2 之前设置。
            EnvUtils.setEnv(sandbox ? EnvUtils.EnvEnum.SANDBOX : EnvUtils.EnvEnum.ONLINE);
        } catch (Throwable err) {
            Log.e(TAG, "Alipay SDK environment configuration failed.", err);
            return "ENV_CONFIG_FAILED";
        }
        // 在 payV2 之前注册订单中的 app_id。
        String appId = readOrderParameter(orderInfo, "app_id");
        if (appId.length() == 0) {
            return "ALIPAY_APP_ID_MISSING";
        }
        try {
            AlipayApi.registerApp(activity, appId);
        } catch (Throwable err) {
            Log.e(TAG, "Alipay app registration failed.", err);
            return "APP_REGISTRATION_FAILED";
        }
        // payV2 blocks until the user finishes in the client, so each call gets its own named
        // thread. If payments overlap, both write lastResultStatus and the last one to finish
        // wins.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    PayTask task = new PayTask(activity);
                    Map<String, String> result = task.payV2(orderInfo, true);
                    logPayResult(result);
                    lastResultStatus = safeValue(result == null ? null : result.get("resultStatus"));
                } catch (Throwable err) {
                    lastResultStatus = "EXCEPTION";
                    Log.e(TAG, "Alipay SDK call failed.", err);
                }
            }
        }, "fjh-alipay-pay").start();
        // STARTED only means the worker thread was launched; C# must poll getLastResultStatus for
        // the outcome.
        return "STARTED";
    }

    /**
     * 通过系统包管理器检测客户端是否安装。
     */
    private static boolean isPackageInstalled(Activity activity, String packageName) {
        // Any failure from the lookup, not only a not-found error, counts as not installed.
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable err) {
            return false;
        }
    }

    /**
     * 从订单字符串中读取指定参数，URL 解码后去掉外层引号。
     */
    private static String readOrderParameter(String orderInfo, String name) {
        // Splits on & and takes the first item starting with name=; the = keeps a key such as
        // app_idx from matching. The value is URL-decoded as UTF-8, trimmed, and stripped of one
        // pair of outer double quotes, so app_id=%22123%22 yields 123 and app_id= yields empty.
        // Splitting happens before decoding, so an encoded %26 stays inside its value.
        try {
            String prefix = name + "=";
            for (String item : orderInfo.split("&")) {
                if (item.startsWith(prefix)) {
                    String value = URLDecoder.decode(item.substring(prefix.length()), "UTF-8").trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1).trim();
                    }
                    return value;
                }
            }
        } catch (Throwable err) {
            Log.e(TAG, "Alipay app_id parse failed.", err);
        }
        return "";
    }

    /**
     * Takes Object so the instanceof check also covers a null result, which logs only a generic
     * line.
     */
    private static void logPayResult(Object result) {
        if (!(result instanceof Map)) {
            Log.i(TAG, "Alipay pay result received.");
            return;
        }
        Map<?, ?> resultMap = (Map<?, ?>) result;
        Object status = resultMap.get("resultStatus");
        Object memo = resultMap.get("memo");
        Log.i(TAG, "Alipay pay resultStatus=" + safeValue(status)
                + ", memo=" + safeValue(memo));
    }

    private static String safeValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

}
