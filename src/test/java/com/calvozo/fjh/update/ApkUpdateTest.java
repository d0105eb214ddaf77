/*
 * Checks ApkUpdate: where downloads go, how install asks first for the unknown-sources grant and
 * then hands the APK to the installer through a content URI, and which files validate refuses.
 * Before each test the installed app gets a known signer and a file is written into the download
 * directory, whose package details Robolectric reports from setPackageArchiveInfo. Each validate
 * case rewrites those details to break one rule.
 */
package com.calvozo.fjh.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.calvozo.FJH.BuildConfig;
import com.calvozo.fjh.Device;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The in-app APK update, as Unity calls it once the APK is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * The signer given to both the installed app and the downloaded archive, so that they match.
     */
    private static final Signature SIGNER = new Signature("3082012a");
    private Activity game;
    private ShadowPackageManager device;
    private File apk;

    @Before
    public void download() throws Exception {
        game = Device.startGame();
        device = shadowOf(game.getPackageManager());
        // Gives the installed app a signature for validate to compare against.
        device.getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signatures = new Signature[] {SIGNER};
        apk = new File(ApkUpdate.downloadDirectory(game), "fjh-1.3.8.apk");
        // Writes a ZIP header; the file only has to exist, and its package details come from
        // archive below.
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // Version codes follow major × 1000000 + minor × 1000 + patch, so 1.3.8 is 1003008.
        archive(apk, BuildConfig.APPLICATION_ID, "1.3.8", 1003008, SIGNER);
    }

    private void archive(File file, String packageName, String versionName, long versionCode, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.signatures = signers;
        device.setPackageArchiveInfo(file.getPath(), info);
    }

    @Test
    public void installAsksForTheGrantThenHandsTheApkToTheInstaller() throws Exception {
        // The download directory is apk-updates under the cache directory, created by the call.
        assertEquals(new File(game.getCacheDir(), "apk-updates").getCanonicalPath(), ApkUpdate.downloadDirectory(game));
        assertTrue(new File(ApkUpdate.downloadDirectory(game)).isDirectory());

        // Without the grant, install opens this app's unknown-sources settings and answers
        // permission.
        assertEquals("permission", ApkUpdate.install(game, apk.getPath(), "1.3.8"));
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + BuildConfig.APPLICATION_ID), settings.getData());

        device.setCanRequestPackageInstalls(true);
        // Once installs may be requested, the same call hands the file to the installer.
        assertEquals("installer", ApkUpdate.install(game, apk.getPath(), "1.3.8"));
        Intent installer = shadowOf(game).getNextStartedActivity();
        // The file is served by the apkupdate authority under the apk_updates path, not by its
        // file path.
        Uri uri = Uri.parse("content://com.calvozo.FJH.apkupdate/apk_updates/fjh-1.3.8.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(uri, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The read grant, with the URI repeated in ClipData, lets the installer open the file.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, installer.getClipData().getItemAt(0).getUri());
    }

    @Test
    public void validateRefusesAnythingButTheSameAppFromTheSameSigner() throws Exception {
        // A valid archive outside the download directory is refused with IOException, as is a
        // missing file.
        File outside = new File(game.getCacheDir(), "fjh-1.3.8.apk");
        Files.write(outside.toPath(), new byte[] {'P', 'K', 3, 4});
        archive(outside, BuildConfig.APPLICATION_ID, "1.3.8", 1003008, SIGNER);
        assertThrows(IOException.class, () -> ApkUpdate.validate(game, outside.getPath(), "1.3.8"));
        String missing = new File(ApkUpdate.downloadDirectory(game), "none.apk").getPath();
        assertThrows(IOException.class, () -> ApkUpdate.validate(game, missing, "1.3.8"));

        // The version name must match the expected one, here 1.3.9 against 1.3.8.
        assertThrows(SecurityException.class, () -> ApkUpdate.validate(game, apk.getPath(), "1.3.9"));
        // Another package name is refused even with the same signer.
        archive(apk, "com.other.game", "1.3.8", 1003008, SIGNER);
        assertThrows(SecurityException.class, () -> ApkUpdate.validate(game, apk.getPath(), "1.3.8"));
        // A different signer is refused, and so is an archive with no signer.
        archive(apk, BuildConfig.APPLICATION_ID, "1.3.8", 1003008, new Signature("3082012b"));
        assertThrows(SecurityException.class, () -> ApkUpdate.validate(game, apk.getPath(), "1.3.8"));
        archive(apk, BuildConfig.APPLICATION_ID, "1.3.8", 1003008);
        assertThrows(SecurityException.class, () -> ApkUpdate.validate(game, apk.getPath(), "1.3.8"));
        // 1003006 is refused and 1003007 accepted, with the same signer and package.
        archive(apk, BuildConfig.APPLICATION_ID, "1.3.6", 1003006, SIGNER);
        assertThrows(SecurityException.class, () -> ApkUpdate.validate(game, apk.getPath(), "1.3.6"));
        archive(apk, BuildConfig.APPLICATION_ID, "1.3.7", 1003007, SIGNER);
        ApkUpdate.validate(game, apk.getPath(), "1.3.7");
    }
}
