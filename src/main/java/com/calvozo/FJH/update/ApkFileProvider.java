package com.calvozo.fjh.update;

import androidx.core.content.FileProvider;

/**
 * FileProvider used to share downloaded update APKs with the installer.
 */
public final class ApkFileProvider extends FileProvider {
}
