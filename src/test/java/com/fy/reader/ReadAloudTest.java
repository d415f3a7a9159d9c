/*
 * Tests read-aloud through the page's FYAndroidTTS calls against Robolectric's TextToSpeech
 * shadow. Text requested before the engine reports ready is spoken once init succeeds. Speaking
 * starts PlaybackService with its notification, and a finished utterance calls back into the page.
 * Stop ends speech and the service. Rates become percent values in the engine's parameters, and
 * zero or less means normal speed.
 */
package com.fy.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Read aloud through the page's FYAndroidTTS interface; the device's TextToSpeech is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    private ActivityController<MainActivity> c;
    private WebView web;
    private TextToSpeech engine;
    private ShadowApplication app;

    @Before
    public void launch() throws Exception {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        web = Host.awaitWeb(c.get());
        // The shell's engine is the last TextToSpeech created during launch.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        c.destroy();
    }

    /**
     * Calls the interface as the page would, then idles so any main-thread work it posted has run.
     */
    private Object tts(String method, Object... args) throws Exception {
        Object r = Host.js(web, "FYAndroidTTS", method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private int rate() {
        // Reads the engine's parameter bundle by reflection. The rate is stored as an int
        // percentage, so 1.5 reads back as 150.
        return ReflectionHelpers.<Bundle>getField(engine, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    @Test
    public void readingSpeaksInTheForegroundUntilStopped() throws Exception {
        tts("speak", "第一章", 1.5f);
        assertNull(shadowOf(engine).getLastSpokenText()); // engine not ready yet: kept
        // Simulates the engine finishing setup. The held text is spoken only at this point.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("第一章", shadowOf(engine).getLastSpokenText());
        assertEquals(150, rate());
        assertEquals(true, tts("isAwake"));

        Intent start = app.getNextStartedService();
        assertEquals(PlaybackService.class.getName(), start.getComponent().getClassName());
        // The shadow only records the started intent, so the service is built and run by hand with
        // it.
        ServiceController<PlaybackService> service =
                Robolectric.buildService(PlaybackService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(engine).getUtteranceProgressListener().onDone("u1");
        shadowOf(Looper.getMainLooper()).idle();
        // Each finished utterance calls back into the page, and the call is guarded so a page
        // without the hook does nothing.
        assertEquals("window.__fyTtsDone&&window.__fyTtsDone()", shadowOf(web).getLastEvaluatedJavascript());

        tts("stop");
        assertTrue(shadowOf(engine).isStopped());
        assertEquals(false, tts("isAwake"));
        Intent stop = app.getNextStartedService();
        assertEquals("com.fy.reader.PLAYBACK_STOP", stop.getAction());
        // Delivering the stop intent to the same service instance checks that it leaves the
        // foreground and stops itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void emptyTextIsIgnoredAndRateAtOrBelowZeroIsNormal() throws Exception {
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts("speak", "", 2f);
        assertNull(shadowOf(engine).getLastSpokenText());
        // Empty text is dropped before it reaches the engine, so the shell never becomes awake.
        assertEquals(false, tts("isAwake"));
        tts("speak", "第二章", 0f);
        assertEquals("第二章", shadowOf(engine).getLastSpokenText());
        // A rate of 0f maps to normal speed, which is 100.
        assertEquals(100, rate());
    }
}
