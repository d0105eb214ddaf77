/*
 * Trampoline Activity that, whether newly created or handed a new intent, starts the app's own
 * launcher intent and finishes itself, bringing the running game screen forward instead of staying
 * visible.
 */
package com.calvozo.fjh.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 支付宝 Scheme 回跳时把游戏主界面带回前台的 Activity。
 */
public final class AlipayReturnActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        returnToGame();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        returnToGame();
    }

    private void returnToGame() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // CLEAR_TOP with SINGLE_TOP reuses the running launcher Activity and drops anything
            // above it, rather than starting a fresh copy.
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launch);
        }
        // Finishes even when no launch intent exists, so this screen never lingers.
        finish();
    }
}
