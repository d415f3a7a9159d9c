/*
 * Wraps the system text-to-speech engine for the web page. JavaScript calls speak and stop, and
 * each finished or failed utterance calls window.__fyTtsDone back in the same WebView. A speak
 * request that arrives before the engine reports ready is held and replayed by the init callback.
 * While speaking, a partial wake lock and a playback service keep reading alive, and stop and
 * shutdown release both.
 */
package com.fy.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.UUID;

/** 安卓原生 TTS（系统 TextToSpeech），供 WebView 内网页朗读。 */
public class NativeTts {
    private final Context ctx;
    private final WebView web;
    private TextToSpeech tts;
    /**
     * Becomes true only in the init callback after a SUCCESS status; until then speak stores its
     * text instead of speaking.
     */
    private boolean ready = false;
    private PowerManager.WakeLock wake;
    private boolean serviceOn = false;
    /**
     * Only the most recent early request is kept; a later one replaces it.
     */
    private String pendingText;
    private float pendingRate = 1.0f;
    private final Handler ui = new Handler(Looper.getMainLooper());

    public NativeTts(Context ctx, WebView web) {
        // Uses the application context so the engine does not keep the activity alive.
        this.ctx = ctx.getApplicationContext();
        this.web = web;
        init();
    }

    private void init() {
        tts = new TextToSpeech(ctx, status -> {
            if (status == TextToSpeech.SUCCESS) {
                ready = true;
                try {
                    int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    // Falls back to the device locale when Simplified Chinese data is missing or
                    // unsupported.
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts.setLanguage(Locale.getDefault());
                    }
                } catch (Throwable ignored) {
                }
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    // Done and error fire the same page hook, so the page is notified either way.
                    @Override public void onDone(String id) {
                        ui.post(() -> web.evaluateJavascript("window.__fyTtsDone&&window.__fyTtsDone()", null));
                    }
                    @Override public void onError(String id) {
                        ui.post(() -> web.evaluateJavascript("window.__fyTtsDone&&window.__fyTtsDone()", null));
                    }
                });
                // Locks the same object as the synchronized speak, so a request stored during
                // initialization is either replayed here or itself sees ready as true.
                synchronized (this) {
                    if (pendingText != null) { String t = pendingText; pendingText = null; speak(t, pendingRate); }
                }
            }
        });
    }

    private void keepAwake(boolean on) {
        try {
            if (on) {
                if (wake == null) {
                    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fy:tts");
                        // Not reference counted, so one release frees the lock however many times
                        // acquire ran.
                        wake.setReferenceCounted(false);
                    }
                }
                // The timeout of 30 × 60 × 1000 = 1,800,000 ms frees the lock even if stop is
                // never called.
                if (wake != null && !wake.isHeld()) wake.acquire(30 * 60 * 1000L); // 最长 30 分钟
            } else {
                if (wake != null && wake.isHeld()) wake.release();
            }
            if (on) startPlaybackService(); else stopPlaybackService();
        } catch (Throwable ignored) {
        }
    }

    private void startPlaybackService() {
        if (serviceOn) return;
        try {
            Intent i = new Intent(ctx, PlaybackService.class);
            // From API 26 on, a service started from the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
            serviceOn = true;
        } catch (Throwable ignored) {}
    }

    private void stopPlaybackService() {
        if (!serviceOn) return;
        serviceOn = false;
        try {
            Intent i = new Intent(ctx, PlaybackService.class);
            // Stopping is sent as an intent carrying ACTION_STOP, which leaves the service to end
            // itself.
            i.setAction(PlaybackService.ACTION_STOP);
            ctx.startService(i);
        } catch (Throwable ignored) {}
    }

    @JavascriptInterface public void setAwake(boolean on) { keepAwake(on); }
    @JavascriptInterface public boolean isAwake() {
        try { return wake != null && wake.isHeld(); } catch (Throwable e) { return false; }
    }

    @JavascriptInterface public boolean isReady() { return ready; }

    @JavascriptInterface
    public synchronized void speak(String text, float rate) {
        // Empty or null text is ignored without touching the current utterance.
        if (text == null || text.isEmpty()) return;
        if (!ready) { pendingText = text; pendingRate = rate; return; }
        keepAwake(true);
        ui.post(() -> {
            try {
                // Rates of zero or below are replaced by the normal speed of 1.0.
                tts.setSpeechRate(rate <= 0 ? 1.0f : rate);
                String id = UUID.randomUUID().toString();
                // QUEUE_FLUSH drops anything still queued, so each call replaces the current
                // speech.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
            } catch (Throwable ignored) {}
        });
    }

    @JavascriptInterface public void stop() {
        // Also drops a request that is still waiting for initialization.
        pendingText = null;
        keepAwake(false);
        ui.post(() -> { try { tts.stop(); } catch (Throwable ignored) {} });
    }

    @JavascriptInterface
    public String engineName() {
        try {
            // Reports the SDK level and the default engine package, or a placeholder while tts is
            // not yet created.
            return Build.VERSION.SDK_INT + " · " + (tts == null ? "初始化中" : String.valueOf(tts.getDefaultEngine()));
        } catch (Throwable e) { return "系统语音"; }
    }

    public void shutdown() {
        keepAwake(false);
        try { if (tts != null) tts.shutdown(); } catch (Throwable ignored) {}
    }
}
