package com.calvozo.fjh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;

import keystore.AndroidKeyStoreProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import wechat.WechatAppProvider;

/** Plays the phone under Robolectric: the game's activity, the installed clients and the keystore. */
public final class Device {
    public static final String ALIPAY = "com.eg.android.AlipayGphone";
    public static final String ALIPAY_SANDBOX = "com.eg.android.AlipayGphoneRC";
    public static final String WECHAT = "com.tencent.mm";

    private Device() {}

    /** Starts the game's launcher activity, which becomes UnityPlayer.currentActivity. */
    public static Activity startGame() {
        // The Alipay SDK refuses a payment as a duplicate while the device has only just booted.
        if (SystemClock.elapsedRealtime() < 60_000) ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Installs the WeChat app as the SDK checks it: its signature, pay entry and provider. */
    public static void installWechat() throws Exception {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = WECHAT;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WECHAT;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(
                "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(WechatAppProvider.class, "com.tencent.mm.sdk.comm.provider");
    }

    /** The intent the WeChat app sends back to one of the game's WeChat activities, built by the SDK. */
    public static Intent wechatCallback(Class<? extends Activity> target, Bundle message) {
        final Intent[] sent = new Intent[1];
        ContextWrapper wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return WECHAT; }
            @Override public void startActivity(Intent intent) { sent[0] = intent; }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = target.getName();
        args.bundle = message;
        args.content = "weixin://";
        args.launchMode = 1;
        MMessageActV2.send(wechat, args);
        return sent[0].putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /** Asserts that the activity brought the game's launch activity forward, and returns that intent. */
    public static Intent assertGameStarted(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        assertEquals(flags, started.getFlags() & flags);
        return started;
    }
}
