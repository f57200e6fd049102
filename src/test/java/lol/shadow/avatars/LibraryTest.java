/*
 * Unit tests of the bridge library: Javascript's object registry and emit formatting, its typed
 * arrays, WorkerThread's signals, Console, TextureIO, the UI bit fields and the Shadow helpers.
 * Each test starts the activity, makes a fresh Javascript on its web view and clears the recorded
 * scripts. The local scripts() idles the main looper first, so scripts posted there are evaluated
 * and recorded before they are read.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebView;

import co.selvevik.android.Console;
import co.selvevik.android.Javascript;
import co.selvevik.android.TextureIO;
import co.selvevik.android.WorkerThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lol.shadow.avatars.ShadowActivity.UI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class})
public class LibraryTest {
    private WebView view;
    private Javascript java;

    @Before
    public void start() {
        Host host = Host.start();
        view = host.webView;
        // Constructing it makes it the view's "Java" interface, as the first test asserts.
        java = new Javascript(view);
        // Clears what the page load evaluated, so script indexes below start at 0.
        host.scripts().clear();
    }

    private List<String> scripts() {
        Host.idle();
        return Host.scripts(view);
    }

    @Test
    public void registerGetObjectAndForget() {
        Javascript.Operation a = new Javascript.Operation(), b = new Javascript.Operation();
        assertSame(java, shadowOf(view).getJavascriptInterface("Java"));
        // Ids are J followed by a counter.
        assertEquals("J0", java._register(a));
        assertEquals("J1", java._register(b));
        assertSame(java, a.getOwner());
        assertSame(b, java._getObject("J1"));
        // forget removes an object by its id, unregister by the object itself.
        java.forget("J1");
        assertNull(java._getObject("J1"));
        java.unregister(a);
        assertNull(java._getObject("J0"));
        // Removals do not reset the counter, so the next id is J2 even though J0 and J1 are free.
        assertEquals("J2", java._register(new Javascript.Operation()));
        assertFalse(java.isInitialized());
        java.onInitialized();
        assertTrue(java.isInitialized());
        // Loading a page clears the initialized flag.
        java.load("http://shadow.example/");
        assertFalse(java.isInitialized());
        assertEquals("http://shadow.example/", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void emitWritesEachArgumentInItsForm() {
        Javascript.Operation op = new Javascript.Operation(), other = new Javascript.Operation();
        java._register(op);
        java._register(other);
        // Each argument is written by its type. null is written as null, and a registered object
        // as a getObject lookup followed by a space. A String goes through stringify, a Script is
        // written as its raw text, and numbers as written.
        Javascript.emit(op, "complete", null, other, "a\"b", new Javascript.Script("[1,2]"), 3, 1.5f);
        assertEquals("try { window.Java.getObject('J0').complete.emit(null,window.Java.getObject('J1') ,\"a\\\"b\",[1,2],3,1.5);} "
            + "catch(err) { console.log('Failed to emit complete : ' + err); } ", scripts().get(0));
        op.cancel();
        assertTrue(op.isCancelled());
        // A cancelled operation emits nothing, so only the first script remains.
        Javascript.emit(op, "complete");
        assertEquals(1, scripts().size());
    }

    @Test
    public void stringifyEscapes() {
        assertEquals("null", Javascript.stringify(null));
        assertEquals("\"a\\\\b\\\"c\\nd\\re\\u2028f\\u2029\"", Javascript.stringify("a\\b\"c\nd\re\u2028f\u2029"));
    }

    @Test
    public void arraysReadTheirValues() {
        ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian ints 7, 8 and 9 at bytes 0, 4 and 8, and the float 2.5 at byte 12.
        buffer.putInt(0, 7).putInt(4, 8).putInt(8, 9).putFloat(12, 2.5f);
        // The offset 4 is in bytes and 2 is an element count. The view covers 8 and 9, so at(1)
        // reads bytes 8 to 11.
        Javascript.IntArray ints = new Javascript.IntArray(buffer, 4, 2);
        assertEquals(2, ints.getLength());
        assertEquals(9, ints.at(1));
        assertEquals(2.5f, new Javascript.FloatArray(buffer, 12, 1).at(0), 0);
        assertEquals(3, new Javascript.IntArray(new int[] {1, 2, 3}).getLength());
        assertEquals("b", new Javascript.StringArray(List.of("a", "b")).at(1));
        assertEquals(0, Javascript.StringArray.empty.getLength());
    }

    @Test
    public void workerThreadSignals() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        WorkerThread ok = new WorkerThread() {
            @Override
            protected String execute() {
                onProgress("Working", 1, 2);
                return null;
            }
        };
        // executeBlocking runs execute on the calling thread and returns true for success; the
        // holder is left at null here.
        assertTrue(ok.executeBlocking(result));
        assertNull(result.get());
        // Registered before start, so its signals have an id to address.
        java._register(ok);
        ok.start();
        // join waits for the thread; scripts() then idles so the posted emits are evaluated.
        ok.join();
        List<String> scripts = scripts();
        assertTrue(scripts.get(0).contains(".progress.emit(\"Working\",1,2)"));
        // A null result from execute is reported as "Success".
        assertTrue(scripts.get(1).contains(".complete.emit(\"Success\")"));
        assertEquals("progress;complete;error", ok.signals());

        WorkerThread failing = new WorkerThread() {
            @Override
            protected String execute() throws Exception {
                throw new java.io.IOException("disk full");
            }
        };
        // Without a holder, the failure shows as false; executeThrowing passes the IOException out
        // instead.
        assertFalse(failing.executeBlocking());
        try {
            failing.executeThrowing();
            fail();
        } catch (java.io.IOException expected) {
        }
        java._register(failing);
        failing.start();
        failing.join();
        // The error text is the message followed by the exception's simple class name in
        // parentheses.
        assertTrue(scripts().get(2).contains(".error.emit(\"disk full (IOException)\")"));

        WorkerThread cancelled = new WorkerThread() {
            @Override
            protected String execute() {
                return "done";
            }
        };
        java._register(cancelled);
        // Cancelled before start, so the run emits nothing and the count stays at 3.
        cancelled.cancel();
        cancelled.start();
        cancelled.join();
        assertEquals(3, scripts().size());
    }

    @Test
    public void consoleQuotesAndLogs() {
        ShadowLog.clear();
        // Console.tag is static, so it stays set for later tests in the same process.
        Console.tag = "Shadow";
        Console.log("plain");
        // With several arguments, strings are quoted and values are joined by spaces; null is
        // written as null.
        Console.error("x", 1, null);
        // Any object is logged by its toString.
        Console.debug(new StringBuilder("built"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Shadow");
        assertEquals("plain", logs.get(0).msg);
        assertEquals("\"x\" 1 null", logs.get(1).msg);
        assertEquals(android.util.Log.ERROR, logs.get(1).type);
        assertEquals("built", logs.get(2).msg);
    }

    @Test
    public void textureLoadKeepsColoursUnpremultiplied() {
        Bitmap source = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // With half alpha, premultiplied colour values would differ from the stored ones, so the
        // check below can tell the two apart.
        source.eraseColor(Color.argb(128, 200, 100, 50));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap texture = TextureIO.load(new ByteArrayInputStream(png.toByteArray()));
        assertFalse(texture.isPremultiplied());
        assertEquals(2, texture.getWidth());
        // Bytes that do not decode give null.
        assertNull(TextureIO.load(new ByteArrayInputStream(new byte[] {1, 2, 3})));
    }

    @Test
    public void uiMasksAndOffsets() {
        assertEquals(0, UI.OffsetOf(0));
        // Two bits per slot: slot 9 covers bits 18 and 19 and OffsetOf(0) is 0, so an offset is
        // twice its slot.
        assertEquals(0x3 << 18, UI.MaskOf(9));
        // 1 << 4 lies outside the mask and 2 << 6 inside it, so the GLWIDGET slot covers bits 6
        // and 7 and reads 2 here.
        assertEquals(2, ((2 << 6 | 1 << 4) & UI.MaskOf(UI.Main.GLWIDGET)) >> UI.OffsetOf(UI.Main.GLWIDGET));
        assertEquals(R.id.splash_frame, UI.idOf(UI.SPLASH));
        // A slot with no view gives 0.
        assertEquals(0, UI.idOf(3));
    }

    @Test
    public void shadowHelpers() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals("lol.shadow.avatars.fileprovider", Shadow.getFileProviderAuthority());
        assertNull(Shadow.getLiveUrl());
        assertTrue(Shadow.getUserAgent(app).endsWith(" Shadow/0.48-app"));
        assertTrue(Shadow.setUserSetting(app, "k", "v"));
        // setUserSetting without a class stores into the preferences file named after
        // ShadowActivity.
        assertEquals("v", Shadow.getUserSetting(ShadowActivity.class, app, "k"));
        assertEquals("v", app.getSharedPreferences("lol.shadow.avatars.ShadowActivity", 0).getString("k", null));
        // A class-specific setting writes a file of its own, so the default lookup still reads
        // "v".
        assertTrue(Shadow.setUserSetting(BackgroundService.class, app, "k", "w"));
        assertEquals("v", Shadow.getUserSetting(app, "k"));
    }
}
