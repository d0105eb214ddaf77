/*
 * Checks a downloaded update APK and hands it to the system package installer. downloadDirectory
 * fixes the only accepted location, and checkedFile requires a canonical path lying directly
 * inside it. validate compares package name, version name, signer set and version code against the
 * installed app. install runs validate and then either opens the unknown-sources settings page,
 * returning "permission", or starts the installer through a FileProvider content URI, returning
 * "installer".
 */
package com.calvozo.fjh.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Lightweight strict APK validator and in-app installer for the forced update flow.
 */
public final class ApkUpdate {

    /** Canonical path of the APK download directory in the app cache, created if needed. */
    public static String downloadDirectory(Activity activity) throws IOException {
        File directory = new File(activity.getCacheDir(), "apk-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create APK directory");
        }
        // Returned in canonical form so checkedFile can compare canonical paths as plain strings.
        return directory.getCanonicalPath();
    }

    private static File checkedFile(Activity activity, String path) throws IOException {
        // Canonicalizing resolves ".." and symbolic links, so "apk-updates/../x.apk" ends up
        // outside and is rejected; files in subdirectories also fail, because the parent must
        // equal the directory exactly.
        File apk = new File(path).getCanonicalFile();
        File parent = apk.getParentFile().getCanonicalFile();
        if (!parent.getPath().equals(downloadDirectory(activity)) || !apk.isFile()) {
            throw new IOException("APK outside update directory or missing");
        }
        return apk;
    }

    /** Validate package, signer set and non-downgrade before installing. */
    public static void validate(
            Activity activity, String path, String serverVersionName) throws Exception {
        // Without this flag the signatures arrays compared below would not be filled in.
        int signatureFlags = PackageManager.GET_SIGNATURES;
        File apk = checkedFile(activity, path);
        PackageManager manager = activity.getPackageManager();
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), signatureFlags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), signatureFlags);
        // The version name must match the server string exactly, including case and spacing.
        if (downloaded == null
                || !activity.getPackageName().equals(downloaded.packageName)
                || !serverVersionName.equals(downloaded.versionName)) {
            throw new SecurityException("APK package or version mismatch");
        }
        // Signers are compared as sets, so order is ignored but an extra or missing signer fails;
        // an empty downloaded set is rejected outright.
        if (downloaded.signatures == null || downloaded.signatures.length == 0
                || installed.signatures == null
                || !new HashSet<>(Arrays.asList(downloaded.signatures))
                .equals(new HashSet<>(Arrays.asList(installed.signatures)))) {
            throw new SecurityException("APK signer mismatch");
        }
        long downloadedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        // Only a strictly lower code is refused: with 42 installed, 42 is accepted and 41 throws.
        if (downloadedCode < installedCode) throw new SecurityException("APK versionCode downgrade");
    }

    /** True below Android 8 or once the unknown-source install grant is given. */
    public static boolean canInstall(Activity activity) {
        // Short-circuit evaluation keeps canRequestPackageInstalls from being called below Android
        // 8.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
    }

    public static String install(
            Activity activity, String path, String serverVersionName) throws Exception {
        validate(activity, path, serverVersionName);
        // Nothing is installed on this path; the caller has to call install again once the grant
        // is given, which repeats validation.
        if (!canInstall(activity)) {
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            return "permission";
        }
        Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".apkupdate", checkedFile(activity, path));
        Intent installer = new Intent(Intent.ACTION_VIEW);
        installer.setDataAndType(uri, "application/vnd.android.package-archive");
        // The ClipData together with the read-grant flag gives the installer read access to the
        // content URI.
        installer.setClipData(ClipData.newRawUri("APK update", uri));
        installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(installer);
        return "installer";
    }
}
