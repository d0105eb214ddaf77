/*
 * Checks the two activities WeChat opens on its way back to the game: the pay entry, which records
 * the result code, and the general entry, which hands a mini-program's parameter to the game. Each
 * test builds the bundle the SDK would carry, wraps it through Device.wechatCallback into the
 * intent WeChat sends, starts the activity, then reads WechatBridge's recorded code and flag. A
 * result counts only after a pay call has cached the app id.
 */
package com.calvozo.FJH.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.calvozo.fjh.Device;
import com.calvozo.fjh.payment.WechatBridge;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The activities WeChat starts when it hands control back. */
@RunWith(RobolectricTestRunner.class)
public class WechatCallbackTest {
    /**
     * The order passed to pay; a successful pay caches its appId, which the callback activities
     * need before they accept a result.
     */
    private static final String PAY_JSON = "{\"appId\":\"wx0123456789abcdef\",\"partnerId\":\"1900000109\","
            + "\"prepayId\":\"wx2014\",\"package\":\"Sign=WXPay\",\"nonceStr\":\"5K8264\","
            + "\"timeStamp\":\"1712345678\",\"sign\":\"C380BEC2\"}";

    @Before
    public void startGame() throws Exception {
        // Sets UnityPlayer.currentActivity so pay has an activity to start from.
        Device.startGame();
        // Without the client installed, pay answers WECHAT_NOT_INSTALLED instead of STARTED and
        // caches nothing.
        Device.installWechat();
        // The bridge keeps the last code and the mini-program flag between calls, so both are
        // reset before every test.
        WechatBridge.clearLastCallbackErrCode();
        WechatBridge.consumeMiniProgramReturned();
    }

    @Test
    public void payResultIsRecordedAndGameComesBack() {
        // Paying first caches the app id; without it the result below would be dropped.
        assertEquals("STARTED", WechatBridge.pay(PAY_JSON));
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        Activity entry = start(WXPayEntryActivity.class, bundle(resp));

        assertEquals(PayResp.ErrCode.ERR_USER_CANCEL, WechatBridge.getLastCallbackErrCode());
        // A pay return brings the game forward without the mini-program parameter extra.
        assertNull(Device.assertGameStarted(entry).getStringExtra("fjh_wechat_app_parameter"));
        assertTrue(entry.isFinishing());
        // A pay result leaves the mini-program flag unset.
        assertFalse(WechatBridge.consumeMiniProgramReturned());
        WechatBridge.clearLastCallbackErrCode();
        // Integer.MIN_VALUE is what the bridge reports when no code is recorded.
        assertEquals(Integer.MIN_VALUE, WechatBridge.getLastCallbackErrCode());
    }

    @Test
    public void payResultWithoutCachedAppIdIsDropped() {
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_OK;
        Activity entry = start(WXPayEntryActivity.class, bundle(resp));

        // No pay was made, so no app id is cached and the code stays at its empty value.
        assertEquals(Integer.MIN_VALUE, WechatBridge.getLastCallbackErrCode());
        // The dropped result also starts nothing, though the activity still finishes.
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void miniProgramMessageReturnsItsParameterToTheGame() {
        assertEquals("STARTED", WechatBridge.pay(PAY_JSON));
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = new WXMediaMessage();
        // messageExt is the text that reaches the game as fjh_wechat_app_parameter.
        req.message.messageExt = "order=FJH0001";
        Bundle message = new Bundle();
        req.toBundle(message);
        Activity entry = start(WXEntryActivity.class, message);

        assertEquals("order=FJH0001", Device.assertGameStarted(entry).getStringExtra("fjh_wechat_app_parameter"));
        assertTrue(entry.isFinishing());
        assertTrue(WechatBridge.consumeMiniProgramReturned());
        // Consuming the flag clears it: true once, then false.
        assertFalse(WechatBridge.consumeMiniProgramReturned());

        // A mini-program launch response also brings the game back and sets the flag, but its
        // extMsg is not passed as the parameter.
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "ignored";
        Activity plain = start(WXEntryActivity.class, bundle(resp));
        assertNull(Device.assertGameStarted(plain).getStringExtra("fjh_wechat_app_parameter"));
        assertTrue(WechatBridge.consumeMiniProgramReturned());
    }

    /**
     * Serialises the response into the keys the SDK reads back on the receiving side.
     */
    private static Bundle bundle(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return bundle;
    }

    private static Activity start(Class<? extends Activity> type, Bundle message) {
        // setup drives create, start and resume, so the activity handles the callback as it would
        // on a device.
        return Robolectric.buildActivity(type, Device.wechatCallback(type, message)).setup().get();
    }
}
