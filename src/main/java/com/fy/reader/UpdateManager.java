/*
 * Fetches a JSON update manifest and, if it lists a higher versionCode than the installed one,
 * asks the user whether to update. On agreement it downloads the package into the cache directory
 * and starts the system installer on a content URI. Network work runs on new threads, while
 * dialogs, toasts and the installer launch are posted to the main-thread handler ui. The manifest
 * address is kept in private preferences and falls back to the default when blank. The steps run
 * in order check → ask → download → install, and each is started only by the one before it.
 */
package com.fy.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 应用内更新：拉取更新清单 → 有新版本时询问 → 下载到 cache/update.apk → 经 ApkProvider 交给系统安装器。 */
public class UpdateManager {
    // 默认更新源（占位地址，发布时换成正式清单地址；可由页面经 setManifestUrl 自定义）
    private static final String DEFAULT_MANIFEST_URL = "https://update.invalid/android/manifest.json";
    private static final String PREFS = "fy_update";
    private static final String KEY_MANIFEST_URL = "manifest_url";

    private final Activity act;
    /**
     * This is the main-looper handler. Background threads send their dialogs, toasts and installer
     * launch through it because those must run on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    public UpdateManager(Activity act) {
        this.act = act;
    }

    private SharedPreferences prefs() {
        return act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    /**
     * Returns "" if the package lookup fails, so callers can still concatenate it into messages.
     */
    public String appVersion() {
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Throwable e) { return ""; }
    }

    /**
     * This is the number compared against the manifest's versionCode. It is 0 on failure, so any
     * positive manifest code then counts as newer.
     */
    private long appVersionCode() {
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
        } catch (Throwable e) { return 0; }
    }

    /** 更新清单地址：未设置或为空时用默认源。 */
    public String manifestUrl() {
        String u = prefs().getString(KEY_MANIFEST_URL, "");
        return u.isEmpty() ? DEFAULT_MANIFEST_URL : u;
    }

    public void setManifestUrl(String u) {
        // Null is stored as "" and other values are trimmed, so a blank entry such as " " makes
        // manifestUrl return the default again.
        prefs().edit().putString(KEY_MANIFEST_URL, u == null ? "" : u.trim()).apply();
    }

    /** 启动后的静默检查：无更新或失败都不提示。 */
    public void autoCheck() {
        check(false);
    }

    /** 后台拉取清单 {versionCode, versionName, url, notes}；manual 时提示"已是最新"或失败原因。 */
    public void check(final boolean manual) {
        // The whole check runs off the main thread because fetch blocks on the network.
        new Thread(() -> {
            try {
                URL src = new URL(manifestUrl());
                JSONObject m = new JSONObject(new String(fetch(src), "UTF-8"));
                // getLong throws if versionCode is missing or not a number. The catch below
                // reports that only for manual checks.
                long code = m.getLong("versionCode");
                // Without a versionName the dialog title shows the code instead, for example 61
                // becomes "61".
                String name = m.optString("versionName", String.valueOf(code));
                String notes = m.optString("notes", "");
                URL apk = new URL(src, m.getString("url")); // 相对地址按清单地址解析
                // The comparison is strictly greater, so a manifest code of 60 against an
                // installed 60 counts as up to date.
                if (code > appVersionCode()) ui.post(() -> ask(name, notes, apk));
                else if (manual) toast("已是最新版本（" + appVersion() + "）");
            } catch (Throwable t) {
                if (manual) toast("检查更新失败：" + t.getMessage());
            }
        }).start();
    }

    private void ask(String name, String notes, URL apk) {
        // The dialog is posted from a background thread, so the activity may already be finishing
        // when it runs. In that case nothing is shown.
        if (act.isFinishing()) return;
        new AlertDialog.Builder(act).setTitle("发现新版本 " + name)
                .setMessage(notes.isEmpty() ? "是否下载并安装新版本？" : notes)
                .setPositiveButton("下载", (d, w) -> download(apk))
                .setNegativeButton("稍后", null).show();
    }

    private void download(URL apk) {
        new Thread(() -> {
            try {
                // The file name is fixed, so each download overwrites the previous one, and
                // install points the provider at this same name.
                File f = new File(act.getCacheDir(), "update.apk");
                try (OutputStream out = new FileOutputStream(f)) {
                    out.write(fetch(apk));
                }
                // The installer is started only after the whole file has been written and the
                // stream closed.
                ui.post(this::install);
            } catch (Throwable t) {
                toast("下载更新失败：" + t.getMessage());
            }
        }).start();
    }

    /** 经 ApkProvider 的 content:// 地址交给系统安装器。 */
    private void install() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("content://" + ApkProvider.AUTHORITY + "/update.apk"),
                    "application/vnd.android.package-archive");
            // Grants the installer read access to the provider URI for this intent only.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Throwable t) {
            toast("无法打开安装器：" + t.getMessage());
        }
    }

    /**
     * Reads the whole body into memory. Any final status other than 200 becomes an IOException
     * carrying the code. The connect timeout is 8 s and the read timeout is 30 s.
     */
    private byte[] fetch(URL u) throws IOException {
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(30000);
        try {
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) bo.write(b, 0, n);
                return bo.toByteArray();
            }
        } finally {
            // disconnect runs in finally, so the connection is released on both success and
            // failure.
            c.disconnect();
        }
    }

    private void toast(final String s) {
        ui.post(() -> Toast.makeText(act, s, Toast.LENGTH_LONG).show());
    }
}
