// Stand-in for the WeChat app's provider "com.tencent.mm.sdk.comm.provider", which the WeChat SDK
// queries to open a mini-program. The WeChat app is a host program and is not rebuilt: this one
// only keeps the last launch request it received (appId, userName, path, type, extData).
// Kept out of the plug-in's jar.
package wechat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class WechatAppProvider extends ContentProvider {
    public static volatile String[] lastMiniProgramLaunch;

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if ("/launchWXMiniprogram".equals(uri.getPath())) lastMiniProgramLaunch = args;
        return null;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
