/*
 * Checks AlipayBridge as Unity calls it: pay and its refusals, the client check per environment,
 * launching a mini-program through an alipays link, and the activity that catches Alipay's return
 * link. Each test starts the game so UnityPlayer.currentActivity is set, and clears the stored
 * status, which the bridge keeps between calls. Pay answers at once with a code while the SDK's
 * own status arrives later on another thread, so the pay test polls for it. Mini-program launches
 * are checked both from the main thread and from a separate one.
 */
package com.calvozo.fjh.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvozo.fjh.Device;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Alipay payment, client check, mini-program launch and the return to the game. */
@RunWith(RobolectricTestRunner.class)
public class AlipayBridgeTest {
    /**
     * app_id's value is percent-encoded with double quotes around the id; pay still finds it.
     */
    private static final String ORDER = "app_id=%222021000000000001%22&biz_content=%7B%7D&sign=x";
    /**
     * A link that passes every rule: alipays scheme, platformapi host, startapp path, a 16-digit
     * appId, a non-blank page and the fjhpay return scheme that AlipayReturnActivity handles.
     */
    private static final String MINI_PROGRAM = "alipays://platformapi/startapp?appId=2021000000000001"
            + "&page=pages%2Fpay%2Findex&thirdPartSchema=fjhpay%3A%2F%2Fpayment%2F";
    private Activity game;

    @Before
    public void startGame() {
        game = Device.startGame();
        // The status persists across tests, so each one starts from the empty string.
        AlipayBridge.clearLastResultStatus();
    }

    @Test
    public void payStoresTheStatusTheSdkAnswers() throws Exception {
        Device.install(Device.ALIPAY);
        assertEquals("STARTED", AlipayBridge.pay(ORDER, false));
        // Polls for up to 300 × 100 ms, thirty seconds, while the status is still empty.
        for (int i = 0; i < 300 && AlipayBridge.getLastResultStatus().isEmpty(); i++) Thread.sleep(100);
        // No Alipay server is reachable here, so the SDK answers an unpaid status of its own.
        assertTrue(AlipayBridge.getLastResultStatus().matches("[0-9]{4}"));
        // 9000 is Alipay's success status, which cannot come back without a server.
        assertNotEquals("9000", AlipayBridge.getLastResultStatus());
        AlipayBridge.clearLastResultStatus();
        assertEquals("", AlipayBridge.getLastResultStatus());
    }

    @Test
    public void payRules() {
        // A blank order is refused before the client check, since nothing is installed yet.
        assertEquals("EMPTY_ORDER", AlipayBridge.pay(" ", false));
        Device.install(Device.ALIPAY_SANDBOX);
        // Only the sandbox client is installed, and false asks for the online one.
        assertEquals("ALIPAY_NOT_INSTALLED", AlipayBridge.pay(ORDER, false));
        // app_id must be its own parameter; one inside xapp_id does not count.
        assertEquals("ALIPAY_APP_ID_MISSING", AlipayBridge.pay("biz_content=%7B%7D&xapp_id=2021", true));
        // After decoding, the quoted app id is a single space, which counts as missing.
        assertEquals("ALIPAY_APP_ID_MISSING", AlipayBridge.pay("app_id=%22%20%22&sign=x", true));
        UnityPlayer.currentActivity = null;
        // With the sandbox client present and a valid order, only the missing activity remains to
        // refuse the call.
        assertEquals("NO_ACTIVITY", AlipayBridge.pay(ORDER, true));
        // No refusal records a status.
        assertEquals("", AlipayBridge.getLastResultStatus());
    }

    @Test
    public void isInstalledAnswersForTheChosenEnvironmentOnly() {
        // A fresh device has neither client.
        assertFalse(AlipayBridge.isInstalled(false));
        Device.install(Device.ALIPAY_SANDBOX);
        assertTrue(AlipayBridge.isInstalled(true));
        assertFalse(AlipayBridge.isInstalled(false));
        Device.install(Device.ALIPAY);
        assertTrue(AlipayBridge.isInstalled(false));
    }

    private static String launch(String url) {
        // The URL is inserted without JSON escaping, which the URLs here do not need.
        return AlipayBridge.launchMiniProgram("{\"launchUrl\":\"" + url + "\"}");
    }

    @Test
    public void miniProgramLaunchOpensTheOnlineClient() throws Exception {
        Device.install(Device.ALIPAY);
        assertEquals("STARTED", launch(MINI_PROGRAM));
        // The intent was started from the game's activity, explicitly aimed at the online client
        // with the link as its data.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Device.ALIPAY, started.getPackage());
        assertEquals(Uri.parse(MINI_PROGRAM), started.getData());

        // Unity calls from its own thread: the launch runs on the main thread and is awaited.
        FutureTask<String> fromUnity = new FutureTask<>(() -> launch(MINI_PROGRAM));
        new Thread(fromUnity).start();
        while (!fromUnity.isDone()) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STARTED", fromUnity.get());
        assertEquals(Uri.parse(MINI_PROGRAM), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void miniProgramRules() {
        Device.install(Device.ALIPAY_SANDBOX);
        // A launch needs the online client; the sandbox one is not enough.
        assertEquals("ALIPAY_NOT_INSTALLED", launch(MINI_PROGRAM));
        Device.install(Device.ALIPAY);
        // Each entry breaks one rule: scheme, host, path, a 4-digit appId, an appId with a letter,
        // a blank page, a different return scheme.
        String[] invalid = {
            MINI_PROGRAM.replace("alipays:", "https:"),
            MINI_PROGRAM.replace("platformapi", "platform"),
            MINI_PROGRAM.replace("startapp", "start"),
            MINI_PROGRAM.replace("2021000000000001", "2021"),
            MINI_PROGRAM.replace("2021000000000001", "2021a00000000001"),
            MINI_PROGRAM.replace("pages%2Fpay%2Findex", "%20"),
            MINI_PROGRAM.replace("fjhpay", "otherpay"),
        };
        // The URL is the assertion message, to show which entry was accepted.
        for (String url : invalid) assertEquals(url, "INVALID_ALIPAY_MINI_PROGRAM_PARAMS", launch(url));
        // Neither JSON without launchUrl nor an empty string can be parsed into a link.
        assertEquals("INVALID_ALIPAY_MINI_PROGRAM_PARAMS", AlipayBridge.launchMiniProgram("{}"));
        assertEquals("INVALID_ALIPAY_MINI_PROGRAM_PARAMS", AlipayBridge.launchMiniProgram(""));
    }

    @Test
    public void returnFromAlipayBringsTheGameBack() {
        // The return link Alipay opens, matching the thirdPartSchema given at launch.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("fjhpay://payment/?result=done"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route this browsable fjhpay link to AlipayReturnActivity.
        assertEquals(AlipayReturnActivity.class.getName(),
                game.getPackageManager().resolveActivity(back, 0).activityInfo.name);

        ActivityController<AlipayReturnActivity> controller =
                Robolectric.buildActivity(AlipayReturnActivity.class, back).setup();
        // The first delivery through onCreate brings the game forward and finishes the activity.
        Device.assertGameStarted(controller.get());
        assertTrue(controller.get().isFinishing());
        // A second delivery through onNewIntent must bring the game back as well.
        controller.newIntent(back);
        Device.assertGameStarted(controller.get());
    }
}
