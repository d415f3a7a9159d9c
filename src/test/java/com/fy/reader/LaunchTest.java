package com.fy.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchUnpacksStartsAndShowsTheEnginePage() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = Host.awaitWeb(c.get());
        File nodeDir = new File(c.get().getFilesDir(), "nodejs");
        // Later launches look for this marker to tell that the engine is already unpacked.
        assertTrue(new File(nodeDir, ".ready_075").isFile());
        String url = shadowOf(web).getLastLoadedUrl();
        // The port is whatever the engine picked, so only the shape of the URL is matched.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/index\\.html"));
        for (String name : new String[]{"FYAndroidTTS", "FYAndroidUpdate", "FYAndroidApp"}) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }

        c.destroy(); // closing stops speech and the page
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        // The page is switched to about:blank before the WebView is destroyed.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());

        File mark = new File(nodeDir, "mark"); // gone if the engine were unpacked again
        assertTrue(mark.createNewFile());
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        Host.awaitWeb(again.get());
        // The file survives, which shows that the second launch reused the existing folder.
        assertTrue(mark.exists());
        again.destroy();
    }

    @Test
    public void legacyDbIsMigratedOnlyIntoAMissingTargetAndOnlyWhenNotEmpty() throws Exception {
        // Three cases are checked. A legacy db with no target is copied. An existing target wins
        // over the legacy file. An empty legacy file is not copied, so no target appears.
        assertEquals("old", migrate("old", null));
        assertEquals("mine", migrate("old", "mine"));
        assertEquals(null, migrate("", null));

        // a copy that fails (data is a file here, so db.json can't be written) stops the start
        // and keeps the old engine with its db.json, so the next start migrates it
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File data = new File(files, "data");
        assertTrue(data.delete() && data.createNewFile());
        File old = new File(files, "nodejs/server/data/db.json");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "old");
        // Removing the ready marker sends the launch down the unpack-and-migrate path.
        Files.delete(new File(files, "nodejs/.ready_075").toPath());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // awaitWeb throws with the error splash text as its message, which starts with the failure
        // prefix.
        AssertionError fatal = assertThrows(AssertionError.class, () -> Host.awaitWeb(c.get()));
        assertTrue(fatal.getMessage(), fatal.getMessage().startsWith("启动失败"));
        c.destroy();
        assertEquals("old", Files.readString(old.toPath()));
        // Once data is a directory again, the same leftover db.json migrates on the next launch.
        assertTrue(data.delete());
        assertEquals("old", migrate("old", null));
    }

    /** Launches with an older unpacked engine holding db.json; returns data/db.json afterwards. */
    private static String migrate(String legacy, String target) throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(files, "nodejs/server/data/db.json");
        File now = new File(files, "data/db.json");
        // Without the marker the launch treats the unpacked engine as an older one.
        Files.deleteIfExists(new File(files, "nodejs/.ready_075").toPath());
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), legacy);
        // A null target means data/db.json is absent before launch. Otherwise it is pre-filled, to
        // check that migration does not overwrite it.
        if (target == null) Files.deleteIfExists(now.toPath());
        else { now.getParentFile().mkdirs(); Files.writeString(now.toPath(), target); }

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Host.awaitWeb(c.get());
        c.destroy();
        assertFalse(old.exists()); // the old engine folder is cleared
        // Null means no target file exists after the launch.
        return now.exists() ? Files.readString(now.toPath()) : null;
    }
}
