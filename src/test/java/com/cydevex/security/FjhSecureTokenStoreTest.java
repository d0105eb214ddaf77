/*
 * Checks FjhSecureTokenStore's round trip of put, get and delete, that the stored form is not the
 * plain text, and that get answers an empty string for any value it cannot read. The test reads
 * the store's shared preferences directly so it can inspect and alter what was written. Starting
 * the game also registers the keystore provider the store needs.
 */
package com.cydevex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calvozo.fjh.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values kept encrypted under the keystore's AES key, as Unity calls the store. */
@RunWith(RobolectricTestRunner.class)
public class FjhSecureTokenStoreTest {
    private SharedPreferences stored;

    @Before
    public void startGame() {
        Activity game = Device.startGame();
        // The preferences file the store writes, read here to see and alter the raw values.
        stored = game.getSharedPreferences("fjh_portal_secure_tokens", Context.MODE_PRIVATE);
    }

    @Test
    public void putGetAndDeleteTokens() {
        assertTrue(FjhSecureTokenStore.put("refresh_token", "rt-0001"));
        assertTrue(FjhSecureTokenStore.put("access_token", "at-0002"));
        assertEquals("rt-0001", FjhSecureTokenStore.get("refresh_token"));
        assertEquals("at-0002", FjhSecureTokenStore.get("access_token"));
        // The saved value does not contain the token's plain text.
        assertFalse(stored.getString("refresh_token", "").contains("rt-0001"));

        FjhSecureTokenStore.delete("refresh_token");
        // Deleted and unknown keys both read as an empty string, and other keys are untouched.
        assertEquals("", FjhSecureTokenStore.get("refresh_token"));
        assertEquals("at-0002", FjhSecureTokenStore.get("access_token"));
        assertEquals("", FjhSecureTokenStore.get("unknown"));
    }

    @Test
    public void refusesWhatItCannotKeepOrRead() {
        // A null key or value is refused rather than saved.
        assertFalse(FjhSecureTokenStore.put(null, "rt-0001"));
        assertFalse(FjhSecureTokenStore.put("refresh_token", null));
        assertTrue(FjhSecureTokenStore.put("refresh_token", "rt-0001"));
        String payload = stored.getString("refresh_token", "");
        // The stored value has a dot; the character two past it is altered, e.g. a dot at index 10
        // gives index 12.
        int at = payload.indexOf('.') + 2;
        // Picks a character that differs from the current one, so the value always changes.
        char changed = payload.charAt(at) == 'A' ? 'B' : 'A';
        stored.edit().putString("refresh_token", payload.substring(0, at) + changed + payload.substring(at + 1)).commit();
        // A changed value cannot be read and gives an empty string.
        assertEquals("", FjhSecureTokenStore.get("refresh_token"));
        // A value without a dot also gives an empty string.
        stored.edit().putString("refresh_token", "no-dot").commit();
        assertEquals("", FjhSecureTokenStore.get("refresh_token"));
    }
}
