/*
 * Checks WechatBridge as Unity calls it: pay, which hands a PayReq to WeChat's pay entry, the
 * refusals pay gives, launching a mini-program, and the client check. Both helpers assemble the
 * JSON Unity sends, with the one part under test swapped in. The installed client and the provider
 * that records mini-program launches come from Device.installWechat. Pay and launch both leave the
 * app id cached, readable through readCachedAppId.
 */
package com.calvozo.fjh.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvozo.fjh.Device;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wechat.WechatAppProvider;

/** WeChat Pay, the WeChat mini-program launch and the client check, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class WechatBridgeTest {
    private static final String APP_ID = "wx0123456789abcdef";
    private Activity game;

    @Before
    public void startGame() {
        game = Device.startGame();
    }

    /**
     * partnerKey renames the partner field and timeStamp is inserted raw, so a test can pass a
     * quoted string or a bare number.
     */
    private static String pay(String partnerKey, String packageValue, String timeStamp) {
        return WechatBridge.pay("{\"appId\":\"" + APP_ID + "\",\"" + partnerKey + "\":\"1900000109\","
                + "\"prepayId\":\"wx2014\",\"package\":\"" + packageValue + "\",\"nonceStr\":\"5K8264\","
                + "\"timeStamp\":" + timeStamp + ",\"sign\":\"C380BEC2\"}");
    }

    @Test
    public void payStartsWechatPayEntryWithTheRequest() throws Exception {
        Device.installWechat();
        assertEquals("STARTED", pay("partnerId", "Sign=WXPay", "\"1712345678\""));

        // The request is started from the application, aimed at the pay entry class named in the
        // client's metadata.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", started.getComponent().getClassName());
        PayReq req = new PayReq();
        // Decodes the extras with the SDK's own reader, so the keys match what WeChat reads.
        req.fromBundle(started.getExtras());
        assertEquals(APP_ID, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wx2014", req.prepayId);
        assertEquals("1712345678", req.timeStamp);
        // A started payment caches the app id for the callback activities.
        assertEquals(APP_ID, WechatBridge.readCachedAppId(game));
    }

    @Test
    public void payRules() throws Exception {
        // The client check comes before any parsing of the order.
        assertEquals("WECHAT_NOT_INSTALLED", pay("partnerId", "Sign=WXPay", "\"1712345678\""));
        Device.installWechat();
        assertEquals("INVALID_PAY_PARAMS", WechatBridge.pay(" "));
        // An unknown partner field leaves the partner id missing.
        assertEquals("INVALID_PAY_PARAMS", pay("partner", "Sign=WXPay", "\"1712345678\""));
        // package must be exactly Sign=WXPay.
        assertEquals("INVALID_PAY_PARAMS", pay("partnerId", "prepay_id=wx2014", "\"1712345678\""));
        // The timestamp must have ten digits: nine and eleven are both refused.
        assertEquals("INVALID_PAY_PARAMS", pay("partnerId", "Sign=WXPay", "\"171234567\""));
        assertEquals("INVALID_PAY_PARAMS", pay("partnerId", "Sign=WXPay", "\"17123456789\""));
        // mch_id is accepted as the partner field, and the timestamp may be a JSON number.
        assertEquals("STARTED", pay("mch_id", "Sign=WXPay", "1712345678"));
        // appId is checked before the other fields, which are missing too.
        assertEquals("WECHAT_APP_ID_MISSING", WechatBridge.pay("{\"partnerId\":\"1900000109\"}"));
        UnityPlayer.currentActivity = null;
        // The activity check comes last, after the order has passed.
        assertEquals("NO_ACTIVITY", pay("partnerId", "Sign=WXPay", "\"1712345678\""));
    }

    /**
     * Builds the launch JSON with the keys mobileAppId and miniProgramOriginalId; path and
     * envVersion go in unescaped.
     */
    private static String launch(String appId, String userName, String path, String type) {
        return WechatBridge.launchMiniProgram("{\"mobileAppId\":\"" + appId + "\",\"miniProgramOriginalId\":\""
                + userName + "\",\"path\":\"" + path + "\",\"envVersion\":\"" + type + "\"}");
    }

    @Test
    public void miniProgramLaunchReachesWechatWithItsType() throws Exception {
        Device.installWechat();
        // Clears what an earlier test's launch recorded in the provider.
        WechatAppProvider.lastMiniProgramLaunch = null;
        // Pairs of envVersion and expected SDK type: develop and preview give 2, trial and test 1,
        // release 0, and an unknown value such as beta also gives 0.
        String[] types = {"develop", "2", "preview", "2", "trial", "1", "test", "1", "release", "0", "beta", "0"};
        for (int i = 0; i < types.length; i += 2) {
            assertEquals("STARTED", launch(APP_ID, "gh_0123456789ab", "pages/index/index?from=fjh", types[i]));
            // Only the first four values the provider recorded are compared: app id, original id,
            // path and type.
            assertArrayEquals(new String[] {APP_ID, "gh_0123456789ab", "pages/index/index?from=fjh", types[i + 1]},
                    Arrays.copyOf(WechatAppProvider.lastMiniProgramLaunch, 4));
        }
        // A launch caches the app id as pay does.
        assertEquals(APP_ID, WechatBridge.readCachedAppId(game));

        // wx0123 is too short to count as an app id.
        assertEquals("WECHAT_APP_ID_MISSING", launch("wx0123", "gh_0123456789ab", "pages/index", ""));
        // An original id without the gh_ prefix is refused.
        assertEquals("MINI_PROGRAM_ORIGINAL_ID_MISSING", launch(APP_ID, "0123456789ab", "pages/index", ""));
        assertEquals("INVALID_MINI_PROGRAM_PATH", launch(APP_ID, "gh_0123456789ab", "", ""));
        // A web URL is refused as a mini-program path, as is an empty one.
        assertEquals("INVALID_MINI_PROGRAM_PATH", launch(APP_ID, "gh_0123456789ab", "https://example.com/", ""));
    }

    @Test
    public void isInstalledFollowsTheWechatPackage() throws Exception {
        assertFalse(WechatBridge.isInstalled());
        Device.installWechat();
        assertTrue(WechatBridge.isInstalled());
    }
}
