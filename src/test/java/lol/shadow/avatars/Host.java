/*
 * Starts ShadowActivity under Robolectric with its page treated as loaded, and plays the page's
 * side of the JavaScript bridges. start builds the activity, fetches the "Java" bridge and runs
 * load, which calls the WebViewClient's start and finish hooks and then drains the main looper.
 * call runs a bridge method on a separate thread while the test thread keeps draining the main
 * looper, so work it posts there still runs; waitFor also advances the looper clock.
 * RecordingWebView captures evaluated scripts, which executed and emitted search, so tests using
 * those must list it in their @Config shadows.
 */
package lol.shadow.avatars;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import co.selvevik.android.Javascript;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Test helper: ShadowActivity with its page loaded, and the page's side of the bridges. */
public final class Host {
    /**
     * Tests drive pause, stop and recreate through this controller.
     */
    public final ActivityController<ShadowActivity> controller;
    public final ShadowActivity activity;
    public final WebView webView, overlay;
    public final Javascript java;

    private Host(Intent intent) {
        // Runs before the activity exists, so its FileProvider lookups resolve against this test's
        // files folder.
        resetFileProvider();
        // setup takes the activity through create, start and resume. Without an intent,
        // Robolectric supplies its default launch intent.
        controller = (intent != null ? Robolectric.buildActivity(ShadowActivity.class, intent) : Robolectric.buildActivity(ShadowActivity.class)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        overlay = activity.findViewById(R.id.overlayWebview);
        // Fetched once: this stays the instance registered at start, whatever is registered on the
        // view later.
        java = (Javascript) shadowOf(webView).getJavascriptInterface("Java");
        load(webView);
    }

    /** FileProvider keeps its roots in a static cache, but each test has its own files folder. */
    public static void resetFileProvider() {
        try {
            Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once.
            throw new AssertionError(e);
        }
    }

    public static Host start() {
        return new Host(null);
    }

    public static Host start(Intent intent) {
        return new Host(intent);
    }

    /** What the WebView does when its page has loaded: the client injects the bootstrap. */
    public static void load(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // The client's own hooks inject the bootstrap; the idle after them runs whatever they
        // posted to the main looper.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a bridge call on a looper thread of its own, as the WebView's JavaBridge thread does. */
    public static <T> T call(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        // The thread prepares a Looper so bridge code can create handlers on its own thread, as on
        // a device.
        new Thread(() -> {
            Looper.prepare();
            task.run();
        }, "JavaBridge").start();
        try {
            // Under Robolectric the main looper runs posts only when it is idled, so posts from
            // the bridge thread run only here. Without this loop, a call that waits on the main
            // thread would never finish.
            while (!task.isDone()) {
                idle();
                Thread.sleep(5);
            }
            // A last idle runs anything posted just before the task finished.
            idle();
            return task.get();
        } catch (Exception e) {
            // A failure inside the call arrives wrapped in ExecutionException and surfaces as an
            // AssertionError carrying it.
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable call) {
        call(() -> { call.run(); return null; });
    }

    /** Runs the main looper, its clock included, until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that never holds costs ten real seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // idleFor advances the looper clock by 20 ms per pass, so delayed posts run even
            // though little real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            // An interrupt ends the wait as a failed one.
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Every script the app evaluated in a web view (RecordingWebView). */
    public static List<String> scripts(WebView view) {
        // Throws ClassCastException unless RecordingWebView is registered as WebView's shadow for
        // the test.
        return ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(view)).scripts;
    }

    public List<String> scripts() {
        return scripts(webView);
    }

    public boolean executed(String fragment) {
        // Plain substring match over every recorded script, in the order they were evaluated.
        for (String script : scripts()) if (script.contains(fragment)) return true;
        return false;
    }

    /** The page registers a bridge object as window.Java.init does; its signals then reach the page. */
    public String register(Object object) {
        return java._register(object);
    }

    /** A bridge call that returns an object, and the page's window.Java.init of it, on the bridge thread. */
    public String init(Callable<Object> call) {
        // The call and the page's registration run together on the bridge thread; the id returned
        // is the one register gave.
        return call(() -> register(call.call()));
    }

    public boolean emitted(String id, String signal, String arguments) {
        // arguments is matched as a prefix of the argument list. For example, ")" matches a signal
        // emitted with no arguments, such as getObject('J3').complete.emit().
        return waitFor(() -> executed("getObject('" + id + "')." + signal + ".emit(" + arguments));
    }

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled in evaluation order and never cleared here; tests clear it themselves.
         */
        public final List<String> scripts = new ArrayList<>();
        @RealObject private WebView real;

        /** A device's web view takes the focus as any view does; Robolectric's has no provider to take it. */
        @Implementation
        protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            // @Direct runs ViewGroup's own requestFocus rather than the shadowed WebView one.
            return reflector(Focus.class, real).requestFocus(direction, previouslyFocusedRect);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the shadow's own handling of the script.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @ForType(ViewGroup.class)
    interface Focus {
        @Direct
        boolean requestFocus(int direction, Rect previouslyFocusedRect);
    }

    /** The toast of a targetSdk 28 app has its text view, as the platform gives it. */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        private View view;

        @Implementation
        @Override
        protected View getView() {
            // Built on the first request and then reused, so every getView call returns the same
            // TextView with id android.R.id.message.
            if (view == null) {
                TextView text = new TextView(RuntimeEnvironment.getApplication());
                text.setId(android.R.id.message);
                view = text;
            }
            return view;
        }
    }
}
