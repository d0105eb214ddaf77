/*
 * Encrypts named string values with an AES-GCM key held in the Android Keystore and stores them in
 * a private SharedPreferences file of the current Unity Activity. put creates the key on first
 * use, encrypts with a fresh IV and saves base64(IV).base64(ciphertext); get splits that payload
 * and decrypts it. Both return false or an empty string below API 23 or on any exception, so
 * callers cannot tell a missing entry from a failed decryption.
 */
package com.cydevex.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class FjhSecureTokenStore {
    private static final String PREFS = "fjh_portal_secure_tokens";
    private static final String KEY_ALIAS = "fjh.portal.refresh.v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private FjhSecureTokenStore() {}

    public static boolean put(String name, String value) {
        // Keystore key generation with KeyGenParameterSpec needs API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || name == null || value == null) return false;
        try {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is supplied: randomized encryption is required, so the keystore generates the
            // IV and it is read back from the cipher.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP Base64 never contains a dot, so the separator is unambiguous; the GCM tag
            // travels at the end of the ciphertext part.
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            prefs().edit().putString(name, payload).commit();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String get(String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || name == null) return "";
        try {
            String payload = prefs().getString(name, "");
            if (payload == null || payload.length() == 0) return "";
            // Limit 2 splits at the first dot only; any other shape is treated as no value.
            String[] parts = payload.split("\\.", 2);
            if (parts.length != 2) return "";
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A changed payload or a regenerated key fails GCM authentication in doFinal, which
            // lands in the catch and yields an empty string.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] decrypted = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    public static void delete(String name) {
        // Removes only the stored entry, not the key, and unlike put and get has no API-level
        // check.
        if (name != null) prefs().edit().remove(name).commit();
    }

    private static SharedPreferences prefs() {
        return UnityPlayer.currentActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * load(null) must run before the alias lookup. An existing key is reused; otherwise one AES
     * key limited to GCM, no padding and randomized encryption is generated and shared by every
     * stored name.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build();
        generator.init(spec);
        return generator.generateKey();
    }
}
