/*
 * Hosts the reader in several steps. A splash screen covers the window while a background thread
 * unpacks the bundled Node engine from assets, starts it on a free loopback port and polls its
 * health endpoint. Once the engine answers, the main thread hides the splash, shows a WebView
 * pointed at the local server and registers three JavaScript bridges for speech, updates and app
 * actions. The port field is written by the boot thread before the WebView reads it. webReady
 * gates the menu, back-key and theme handling. A boot failure or timeout leaves the splash up with
 * a red error message.
 */
package com.fy.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {

    // 解压到私有目录的引擎版本号：变更后会重新解压。
    private static final String ENGINE_VERSION = "075";

    private FrameLayout root;
    private LinearLayout splash;
    private TextView splashText;
    private ProgressBar splashBar;
    private WebView web;
    /**
     * Loopback port chosen by findFreePort; it stays 0 until boot reaches that step, so the about
     * dialog shows 0 before then.
     */
    private int port = 0;
    /**
     * Set once showWeb has run; it guards against building a second WebView and against key or
     * configuration handling before the page exists.
     */
    private boolean webReady = false;
    private NativeTts nativeTts;
    private UpdateManager updater;
    /**
     * Main-thread handler; the boot thread and JavaScript bridge calls post their view changes
     * through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#eef5ff"));
        setContentView(root);

        buildSplash();
        startBoot();
    }

    /** 启动遮罩：进度提示，让首次解压冷启动不显得"无响应"。 */
    private void buildSplash() {
        splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(Color.parseColor("#eef5ff"));

        TextView title = new TextView(this);
        title.setText("肥鱼阅读");
        title.setTextSize(26);
        title.setTextColor(Color.parseColor("#1a2b4d"));
        title.setGravity(Gravity.CENTER);

        splashText = new TextView(this);
        splashText.setText("首次启动：正在展开内置引擎…");
        splashText.setTextSize(14);
        splashText.setTextColor(Color.parseColor("#5a6b86"));
        splashText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(12);

        splashBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Indeterminate because extraction progress is not measured.
        splashBar.setIndeterminate(true);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(180), dp(4));
        bp.topMargin = dp(24);

        splash.addView(title);
        splash.addView(splashText, tp);
        splash.addView(splashBar, bp);

        splash.setClickable(false);
        root.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void startBoot() {
        // Boot runs off the main thread because unzipping and health polling block for seconds.
        new Thread(new Bootstrap()).start();
    }

    /** 后台引导：解压（首次/升级）→ 选端口 → 启动内置服务 → 轮询健康后展示 WebView。 */
    private final class Bootstrap implements Runnable {
        /**
         * The steps must stay in this order: the engine directory has to be complete before Node
         * starts, and the port must be known before both startNode and the health poll.
         */
        @Override public void run() {
            try {
                File nodeDir = new File(getFilesDir(), "nodejs");
                File dataDir = new File(getFilesDir(), "data");
                // Marker file named after ENGINE_VERSION, e.g. .ready_075; its presence means a
                // full extraction of this version finished.
                File versionFlag = new File(nodeDir, ".ready_" + ENGINE_VERSION);
                dataDir.mkdirs();
                if (!versionFlag.exists()) {
                    setSplashText("正在展开内置引擎（约 5–15 秒）…");
                    // 先把旧解压版里的 db.json 迁移到数据目录，再清掉旧引擎目录。
                    migrateLegacyData(nodeDir, dataDir);
                    deleteTree(nodeDir);
                    unzipAsset("nodejs.zip", nodeDir);
                    // Written only after unzipAsset returns, so an extraction cut short leaves no
                    // marker, and the next launch deletes and unpacks again.
                    try (FileOutputStream fo = new FileOutputStream(versionFlag)) {
                        fo.write('1');
                    }
                }
                // Chosen on every launch and never stored, so the server and the page URL can use
                // a different port on each run.
                port = findFreePort();
                setSplashText("正在启动本地阅读引擎…");
                NodeBridge.startNode(nodeDir.getAbsolutePath(), dataDir.getAbsolutePath(),
                        getCacheDir().getAbsolutePath(), engineLog().getAbsolutePath(), port, 0);
                // Gives the engine up to 45 seconds to answer before declaring a timeout.
                if (waitHealthy(port, 45_000)) {
                    ui.post(() -> showWeb());
                } else {
                    ui.post(() -> showFatal("本地引擎启动超时，请退出后重新打开应用再试。"));
                }
            } catch (Throwable t) {
                final String m = String.valueOf(t.getMessage());
                ui.post(() -> showFatal("启动失败：" + m));
            }
        }
    }

    private void setSplashText(final String s) {
        // Posted to the main thread because the boot thread must not touch views directly.
        ui.post(() -> { if (splashText != null) splashText.setText(s); });
    }

    /** 从旧版 filesDir/nodejs/server/data 迁移 db.json 到 filesDir/data，仅在目标 db.json 不存在时进行；失败时删掉半截文件并抛出。 */
    private void migrateLegacyData(File nodeDir, File dataDir) throws IOException {
        try {
            File legacy = new File(nodeDir, "server/data/db.json");
            File target = new File(dataDir, "db.json");
            // Skipped when there is no non-empty legacy file or the target already exists, so an
            // existing data file is never overwritten.
            if (!legacy.isFile() || legacy.length() <= 0 || target.exists()) return;
            dataDir.mkdirs();
            try (InputStream in = new FileInputStream(legacy);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] b = new byte[8192]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            }
        } catch (Throwable t) {
            // Removes a partially copied target, so the next launch retries instead of finding
            // target.exists() true and skipping the copy.
            new File(dataDir, "db.json").delete();
            throw t;
        }
    }

    private void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        // Children go first because File.delete cannot remove a non-empty directory; listFiles
        // returns null for plain files, which ends the recursion.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private void unzipAsset(String asset, File destDir) throws IOException {
        destDir.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(getAssets().open(asset))) {
            ZipEntry e;
            byte[] buf = new byte[8192];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(destDir, e.getName());
                // 路径穿越校验
                String canon = out.getCanonicalPath();
                if (!canon.startsWith(destDir.getCanonicalPath())) {
                    throw new IOException("非法压缩路径");
                }
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    File p = out.getParentFile();
                    if (p != null) p.mkdirs();
                    // Each read on a ZipInputStream stops at the end of the current entry, so this
                    // loop copies exactly one file.
                    try (OutputStream os = new FileOutputStream(out)) {
                        int n;
                        while ((n = zin.read(buf)) > 0) os.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private int findFreePort() throws IOException {
        try (ServerSocket s = new ServerSocket()) {
            // Binding port 0 lets the system pick a free port; the socket closes on return so the
            // engine can bind that port itself.
            s.bind(new InetSocketAddress("127.0.0.1", 0));
            return s.getLocalPort();
        }
    }

    /** 轮询 /api/health（200 即可用）。 */
    private boolean waitHealthy(int port, long timeoutMs) {
        long t0 = System.currentTimeMillis();
        // Each attempt waits at most 1.5 s to connect and 1.5 s to read, then sleeps 400 ms, so a
        // server that refuses at once is probed about 112 times within 45 s.
        while (System.currentTimeMillis() - t0 < timeoutMs) {
            try {
                URL u = new URL("http://127.0.0.1:" + port + "/api/health");
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(1500);
                c.setReadTimeout(1500);
                try {
                    if (c.getResponseCode() == 200) return true;
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {
            }
            try { Thread.sleep(400); } catch (InterruptedException ignored) {}
        }
        return false;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void showWeb() {
        // showWeb runs on the main thread from a posted task; the flag turns a second call into a
        // no-op.
        if (webReady) return;
        webReady = true;
        splash.setVisibility(View.GONE);

        web = new WebView(this);
        // Clears the HTTP cache on each start so pages cached from an earlier engine run are not
        // reused.
        web.clearCache(true);
        web.setBackgroundColor(Color.parseColor("#eef5ff"));
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);          // 禁用缩放
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                s.setAlgorithmicDarkeningAllowed(false);
            } catch (Throwable ignored) {
            }
        }
        // The suffix lets the page detect that it is running inside this app.
        s.setUserAgentString(s.getUserAgentString() + " FYReaderApp/0.6.0");

        // 安卓原生 TTS（系统引擎）
        nativeTts = new NativeTts(this, web);
        web.addJavascriptInterface(nativeTts, "FYAndroidTTS");

        // 更新管理器 + JS 侧调用（检查更新 / 查版本号 / 自定义源 / 系统深浅色）
        updater = new UpdateManager(this);
        web.addJavascriptInterface(new Object() {
            // Bridge methods run on a WebView background thread, so calls that may show UI are
            // posted to the main thread.
            @JavascriptInterface public void check() { ui.post(() -> updater.check(true)); }
            @JavascriptInterface public String versionName() { return updater.appVersion(); }
            @JavascriptInterface public String manifestUrl() { return updater.manifestUrl(); }
            @JavascriptInterface public void setManifestUrl(String u) { updater.setManifestUrl(u); }
            @JavascriptInterface public boolean isSystemDark() { return isSystemDarkMode(); }
        }, "FYAndroidUpdate");
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void clearCacheAndReload() {
                // Rechecks web on the main thread before using it.
                ui.post(() -> { if (web == null) return; web.clearCache(true); web.reload(); });
            }
            @JavascriptInterface
            public void openExternal(String url) {
                if (url == null) return;
                ui.post(() -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception ignored) {}
                });
            }
        }, "FYAndroidApp");

        web.setWebChromeClient(new WebChromeClient());
        // base is captured once; every same-origin check in handleUrl compares against this exact
        // prefix.
        final String base = "http://127.0.0.1:" + port;
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return handleUrl(req.getUrl().toString(), base);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url, base);
            }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(web, lp);

        // The clients and bridges are installed before this first load, so the page sees them from
        // its first script.
        web.loadUrl(base + "/index.html");

        // 延后启动静默检查更新
        ui.postDelayed(() -> { if (updater != null) updater.autoCheck(); }, 3500);
    }

    /** 同源内链留在 WebView；外链交给系统浏览器。 */
    private boolean handleUrl(String url, String base) {
        if (url == null) return false;
        if (url.startsWith(base)) return false; // 本地内容由 WebView 加载
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    // ---- 选项 / 关于 / 错误 ----

    private void showOptionsDialog() {
        new AlertDialog.Builder(this).setTitle("肥鱼阅读")
                .setItems(new String[]{"重新加载", "清空网页缓存并重载", "用系统浏览器打开当前页", "关于本机引擎"},
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int w) {
                                // Item indexes follow the array order: 0 reloads, 1 clears cache
                                // and history then reloads, 2 opens the current URL externally,
                                // and anything else shows the about dialog.
                                if (w == 0) web.reload();
                                else if (w == 1) { web.clearCache(true); web.clearHistory(); web.reload(); }
                                else if (w == 2) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.getUrl()))); } catch (Exception ignored) {} }
                                else showAbout();
                            }
                        }).show();
    }

    private void showAbout() {
        // Shows the port chosen at boot and the data directory passed to the engine.
        String info = "独立版：内置 Node 18 引擎（nodejs-mobile）\n"
                + "端口：" + port + "\n"
                + "数据目录：" + new File(getFilesDir(), "data").getAbsolutePath() + "\n"
                + "服务端版本：0.1.0 · UI v2.6";
        new AlertDialog.Builder(this).setTitle("关于").setMessage(info)
                .setPositiveButton("好", null).show();
    }

    private File engineLog() {
        // Log path handed to the engine when it starts.
        return new File(getFilesDir(), "engine.log");
    }

    private File bootMarker() {
        return new File(getFilesDir(), "starting.flag");
    }

    private void writeMarker(boolean on) {
        try {
            File f = bootMarker();
            // When on, overwrites starting.flag with 1; when off, deletes it if present; I/O
            // errors are swallowed.
            if (on) { FileWriter w = new FileWriter(f, false); w.write("1"); w.close(); }
            else if (f.exists()) f.delete();
        } catch (Exception ignored) {}
    }

    private void showFatal(String msg) {
        // The splash stays in place with the progress bar hidden and the message in red; there is
        // no retry path from here.
        splashBar.setVisibility(View.INVISIBLE);
        splashText.setText(msg);
        splashText.setTextColor(Color.parseColor("#b3261e"));
    }

    private boolean isSystemDarkMode() {
        try {
            // Masks out the night bits of uiMode; anything other than NIGHT_YES, including
            // undefined, counts as light.
            int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return mode == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable e) { return false; }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (web != null && webReady) {
            // Calls the page's theme hook only if it is defined, so a page without it is
            // unaffected.
            web.post(() -> web.evaluateJavascript("window.fyApplyTheme && window.fyApplyTheme();", null));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键优先在 WebView 内后退
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && webReady && web.canGoBack()) {
            web.goBack();
            return true;
        }
        // The options menu is offered only after the WebView exists, since every item uses web.
        if (keyCode == KeyEvent.KEYCODE_MENU && webReady) {
            showOptionsDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Releases speech and the wake lock before the WebView is torn down.
        if (nativeTts != null) nativeTts.shutdown();
        if (web != null) { web.loadUrl("about:blank"); web.destroy(); }
        // If boot never reached the WebView, the whole process is ended, which also ends the
        // engine started inside it.
        if (!webReady) android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding, e.g. 12 at density 2.75 gives 33 + 0.5 = 33.5,
        // truncated to 33.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
