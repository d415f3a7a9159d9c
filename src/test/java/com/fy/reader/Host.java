package com.fy.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The host's part around a launched MainActivity: idles the paused main looper while its threads work. */
final class Host {
    private Host() {}

    /** Runs the main looper's tasks one by one until cond holds (30 s at most). */
    static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            if (!main.isIdle()) { main.runOneTask(); continue; }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Lets the activity's Bootstrap run until its WebView shows; each new splash text goes to splash. */
    static WebView awaitWeb(MainActivity a, Consumer<String> splash) throws InterruptedException {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        String[] seen = {""};
        idleUntil(() -> {
            String s = text.getText().toString();
            if (!s.equals(seen[0])) splash.accept(seen[0] = s);
            if (text.getCurrentTextColor() == 0xffb3261e) throw new AssertionError(s);
            return root.getChildCount() > 1;
        });
        return (WebView) root.getChildAt(1);
    }

    static WebView awaitWeb(MainActivity a) throws InterruptedException {
        return awaitWeb(a, s -> {});
    }

    /** Calls a method of one of the page's JavaScript interfaces, as the page would. */
    static Object js(WebView web, String iface, String method, Object... args) throws Exception {
        Object o = shadowOf(web).getJavascriptInterface(iface);
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(iface + "." + method);
    }
}
