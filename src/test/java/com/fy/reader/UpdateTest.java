/*
 * Tests UpdateManager through the page's FYAndroidUpdate calls, against a local JDK HttpServer.
 * The server answers each path with the matching string from files and counts requests in hits.
 * The tests cover the full path from manifest to install intent and provider read, the toasts of
 * manual checks, the silence of the automatic check, and how the manifest address is stored and
 * reset. They also check ApkProvider when no package exists. The maps are concurrent because the
 * server thread writes hits while the test thread polls it.
 */
package com.fy.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Updates through the page's FYAndroidUpdate interface, against an update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> c;
    private WebView web;

    @Before
    public void launch() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Each request is counted before the body is looked up, so hits records every request
            // that reaches the handler.
            hits.merge(path, 1, Integer::sum);
            byte[] body = files.get(path).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        web = Host.awaitWeb(c.get());
    }

    @After
    public void close() {
        c.destroy();
        server.stop(0);
    }

    private Object update(String method, Object... args) throws Exception {
        return Host.js(web, "FYAndroidUpdate", method, args);
    }

    /** A manual check from the page against the given manifest; returns the toast it shows. */
    private String manualCheck(String manifestUrl) throws Exception {
        // Toasts are compared by identity, so a new toast with the same text still ends the wait.
        Toast before = ShadowToast.getLatestToast();
        update("setManifestUrl", manifestUrl);
        update("check");
        // check runs on a background thread, so the looper is pumped until that thread posts a
        // toast.
        Host.idleUntil(() -> ShadowToast.getLatestToast() != before);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        files.put("/v/app.apk", "new package bytes");
        // The relative url app.apk resolves against the manifest address to /v/app.apk.
        files.put("/v/manifest.json",
                "{\"versionCode\":61,\"versionName\":\"0.6.1\",\"url\":\"app.apk\",\"notes\":\"修正若干问题\"}");
        update("setManifestUrl", base + "/v/manifest.json");
        update("check");
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getTitle().toString().contains("0.6.1"));
        assertEquals("修正若干问题", shadowOf(ask).getMessage().toString());

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs on its own thread, and the install intent appears only after it has
        // finished.
        Host.idleUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent install = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.fy.reader.apk/update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the provider serves the bytes that were
        // downloaded.
        try (InputStream in = c.get().getContentResolver().openInputStream(install.getData())) {
            assertEquals("new package bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void manualCheckTellsUpToDateOrWhyItFailedAndAutoCheckStaysSilent() throws Exception {
        files.put("/same.json", "{\"versionCode\":60,\"versionName\":\"0.6.0\",\"url\":\"app.apk\"}");
        files.put("/garbled.json", "<html>not a manifest</html>");
        // Code 60 is not greater than the installed code, so the manual check reports up to date
        // with the installed name.
        assertEquals("已是最新版本（0.6.0）", manualCheck(base + "/same.json"));
        // HTML fails JSON parsing, which produces the failure toast.
        assertTrue(manualCheck(base + "/garbled.json").startsWith("检查更新失败："));

        Toast before = ShadowToast.getLatestToast();
        update("setManifestUrl", base + "/garbled.json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500)); // the silent check after start
        // The earlier manual check hit this path once, so a count of 2 means the silent check has
        // also fetched it.
        Host.idleUntil(() -> hits.get("/garbled.json") == 2);
        // Gives the failed silent check time to post a toast, if it would, before the final idle.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowToast.getLatestToast());
    }

    @Test
    public void updateSourceIsKeptAndBlankRestoresTheDefault() throws Exception {
        String def = new UpdateManager(c.get()).manifestUrl();
        update("setManifestUrl", base + "/m.json");
        assertEquals(base + "/m.json", new UpdateManager(c.get()).manifestUrl());
        update("setManifestUrl", " ");
        // The blank address is trimmed to empty, so manifestUrl falls back to the same default as
        // before.
        assertEquals(def, update("manifestUrl"));
    }

    @Test
    public void apkProviderServesOnlyAnExistingPackage() {
        ContentResolver r = c.get().getContentResolver();
        Uri apk = Uri.parse("content://com.fy.reader.apk/update.apk");
        // No download happened in this test, so opening fails. The MIME type is still answered.
        assertThrows(FileNotFoundException.class, () -> r.openInputStream(apk));
        assertEquals("application/vnd.android.package-archive", r.getType(apk));
    }
}
