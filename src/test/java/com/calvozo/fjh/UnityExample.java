/*
 * Runs the plug-in's public calls once, in the order a game would, and prints each answer so the
 * output can be read by hand. Alipay's online client and WeChat are installed first, because every
 * bridge call below checks for its client before doing anything. The Alipay result arrives later
 * on another thread, so it is polled before being printed. Nothing is asserted.
 */
package com.calvozo.fjh;

import android.app.Activity;

import com.calvozo.fjh.payment.AlipayBridge;
import com.calvozo.fjh.payment.WechatBridge;
import com.calvozo.fjh.update.ApkUpdate;
import com.cydevex.security.FjhSecureTokenStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: starts the game's activity on a phone with the Alipay and WeChat clients
 * installed, calls the plug-in's static methods as the C# side does, and prints each result.
 * Run with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // The returned activity is what ApkUpdate is given below; starting it also makes it
        // UnityPlayer.currentActivity for the bridges.
        Activity game = Device.startGame();
        Device.install(Device.ALIPAY);
        Device.installWechat();

        // Only the online client is installed, so false (online) and true (sandbox) should print
        // different answers.
        print("AlipayBridge.isInstalled(false)", AlipayBridge.isInstalled(false));
        print("AlipayBridge.isInstalled(true)", AlipayBridge.isInstalled(true));
        print("AlipayBridge.pay", AlipayBridge.pay(
                "app_id=2021000000000001&biz_content=%7B%22out_trade_no%22%3A%22FJH0001%22%7D&sign=x", false));
        // Polls for up to 100 × 100 ms, ten seconds, since the status stays empty until the SDK
        // answers.
        for (int i = 0; i < 100 && AlipayBridge.getLastResultStatus().isEmpty(); i++) Thread.sleep(100);
        print("AlipayBridge.getLastResultStatus", AlipayBridge.getLastResultStatus());
        // The launch parameters are JSON whose launchUrl carries the mini-program's app id, page
        // and the scheme Alipay uses to return.
        print("AlipayBridge.launchMiniProgram", AlipayBridge.launchMiniProgram(
                "{\"launchUrl\":\"alipays://platformapi/startapp?appId=2021000000000001&page=pages/pay/index"
                        + "&thirdPartSchema=fjhpay%3A%2F%2Fpayment%2F\"}"));

        print("WechatBridge.isInstalled", WechatBridge.isInstalled());
        print("WechatBridge.pay", WechatBridge.pay("{\"appId\":\"wx0123456789abcdef\",\"partnerId\":\"1900000109\","
                + "\"prepayId\":\"wx201410272009395522657a690389285100\",\"package\":\"Sign=WXPay\","
                + "\"nonceStr\":\"5K8264ILTKCH16CQ\",\"timeStamp\":\"1712345678\",\"sign\":\"C380BEC2BFD727A4\"}"));
        print("WechatBridge.launchMiniProgram", WechatBridge.launchMiniProgram("{\"appAppId\":\"wx0123456789abcdef\","
                + "\"userName\":\"gh_0123456789ab\",\"path\":\"pages/index/index?from=fjh\",\"envVersion\":\"release\"}"));

        // Writes a token through the keystore-backed store, then reads it back.
        print("FjhSecureTokenStore.put", FjhSecureTokenStore.put("refresh_token", "rt-0001"));
        print("FjhSecureTokenStore.get", FjhSecureTokenStore.get("refresh_token"));

        print("ApkUpdate.downloadDirectory", ApkUpdate.downloadDirectory(game));
        print("ApkUpdate.canInstall", ApkUpdate.canInstall(game));
    }

    /**
     * Prints as "call -> result", with String.valueOf rules applied to the result.
     */
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
