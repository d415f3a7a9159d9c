/*
 * Serves the downloaded update package from the app's cache directory as a read-only stream with
 * the Android package MIME type, so another app can open it by content URI. openFile is the only
 * working entry point, and every query or write call throws UnsupportedOperationException.
 */
package com.fy.reader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读 ContentProvider：把 app 私有 cache 里的 update.apk 暴露成 content:// URI，
 * 供安装器读取。
 *
 * 对外仅 openFile 只读，不支持查询/写入/插入/删除。
 */
public final class ApkProvider extends ContentProvider {
    public static final String AUTHORITY = "com.fy.reader.apk";

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI itself is ignored: any path under this provider opens the same cache/update.apk.
        File f = new File(getContext().getCacheDir(), "update.apk");
        // A missing or zero-length file is reported as FileNotFoundException rather than handing
        // out an empty stream.
        if (!f.exists() || f.length() <= 0) {
            throw new FileNotFoundException("update.apk 不存在");
        }
        // 只读，安装器读取即可
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    // 以下只读 provider 不需要
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException("只读更新包"); }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("只读更新包"); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException("只读更新包"); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("只读更新包"); }
}
