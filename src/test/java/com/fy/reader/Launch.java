/*
 * Runs the app under Robolectric as a manual start-up check rather than an assertion suite. It
 * launches MainActivity and prints each splash text and the loaded page URL. It then requests
 * /api/health from the same host and prints the status and body.
 */
package com.fy.reader;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The app's start (mvn -q test -Dtest=Launch): MainActivity in its host, Robolectric. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Host.awaitWeb(c.get(), s -> System.out.println("splash: " + s));
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("web: " + url);
        // Resolving the absolute path against the page URL keeps whatever host and port the engine
        // chose.
        HttpURLConnection h = (HttpURLConnection) new URL(new URL(url), "/api/health").openConnection();
        try (InputStream in = h.getInputStream()) {
            System.out.println("health: " + h.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8"));
        }
        c.destroy();
    }
}
