/*
 * Exercises the native shell around the page after a full launch. It covers the menu key's options
 * dialog, how the WebView client routes links, the FYAndroidApp helpers, rethemeing on a
 * night-mode configuration change, and the back key. Each test gets a fresh launch in launch and
 * destroys it in close. After each action the main looper is idled so that posted work has run
 * before asserting.
 */
package com.fy.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** The native shell around the page: options, links, page helpers, dark mode, back key. */
@RunWith(RobolectricTestRunner.class)
public class PageShellTest {
    private ActivityController<MainActivity> c;
    private MainActivity a;
    private WebView web;
    private ShadowWebView page;
    private String base;

    @Before
    public void launch() throws Exception {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        web = Host.awaitWeb(a);
        page = shadowOf(web);
        base = page.getLastLoadedUrl().replace("/index.html", "");
    }

    @After
    public void close() {
        c.destroy();
    }

    /**
     * Sends a key press to the activity and then runs posted main-thread work. Returns whether
     * onKeyDown reported the key as handled.
     */
    private boolean key(int code) {
        boolean handled = a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * Takes the next activity the shell started and requires it to be a VIEW intent. Returns null
     * when nothing was started.
     */
    private String browsed() {
        Intent i = shadowOf(a).getNextStartedActivity();
        if (i == null) return null;
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /**
     * Opens the options list with the menu key and clicks the entry at index item.
     */
    private void option(int item) {
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuKeyOpensTheOptions() {
        // The test relies on this item order: 0 reloads, 1 clears history and reloads, 2 opens the
        // page in the browser, and 3 shows an about box.
        option(0);
        assertEquals(1, page.getReloadInvocations());
        option(1);
        assertTrue(page.wasClearHistoryCalled());
        assertEquals(2, page.getReloadInvocations());
        option(2);
        assertEquals(base + "/index.html", browsed());
        option(3);
        String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The port is the text after the last colon in base, for example 4000.
        assertTrue(about, about.contains(base.substring(base.lastIndexOf(':') + 1)));
        assertTrue(about, about.contains(new File(a.getFilesDir(), "data").getAbsolutePath()));
    }

    @Test
    public void ownPagesStayOtherWebLinksGoToTheBrowserOtherSchemesToTheWebView() {
        WebViewClient client = page.getWebViewClient();
        // A same-origin page stays in the WebView, meaning the load is not overridden. An external
        // https link goes to the browser. about:blank loads in place.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "/book.html"));
        assertNull(browsed());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/a"));
        assertEquals("https://example.com/a", browsed());
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertNull(browsed());
    }

    @Test
    public void pageCanReloadFreshAndOpenExternalLinks() throws Exception {
        Host.js(web, "FYAndroidApp", "clearCacheAndReload");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, page.getReloadInvocations());
        Host.js(web, "FYAndroidApp", "openExternal", "https://example.com/c");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/c", browsed());
        // A null link opens nothing and must not throw.
        Host.js(web, "FYAndroidApp", "openExternal", (Object) null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(browsed());
    }

    @Test
    public void darkModeFollowsTheSystemAndRethemesThePageInPlace() throws Exception {
        assertEquals(false, Host.js(web, "FYAndroidUpdate", "isSystemDark"));
        Configuration night = new Configuration(a.getResources().getConfiguration());
        // Clears only the night bits of uiMode and sets them to yes, keeping the other mode bits.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        c.configurationChange(night);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity instance is the same, so the shell handled the change without being
        // recreated. The page is rethemed by script instead of being reloaded.
        assertSame(a, c.get());
        assertEquals(true, Host.js(web, "FYAndroidUpdate", "isSystemDark"));
        assertEquals("window.fyApplyTheme && window.fyApplyTheme();", page.getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInThePageFirst() {
        page.setCanGoBack(true);
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        // The event is built here so its flags can be read after the call.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no page history, the key falls through to the activity, which starts tracking the
        // event.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, page.getGoBackInvocations());
        assertTrue((back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0); // the activity's own back handling
    }
}
