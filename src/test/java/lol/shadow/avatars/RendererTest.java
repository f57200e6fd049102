/*
 * Tests the ShadowRenderer and UffLoader bridges and their helpers: asset loading, asset and scene
 * setters, attributes, boundaries, scans, the camera, gestures and EGL config choice. Calls made
 * on bridge threads are checked through the "native-lib" log lines that calls() and called() read,
 * and through getters called the same way. load registers each load thread in the same bridge call
 * that starts it, then waits for its complete signal on the page; asset writes a small file and
 * loads it. Log reads are cumulative, so checks match substrings, and ShadowLog.clear is used
 * where order matters.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import co.selvevik.GLRenderer;
import co.selvevik.ScanConfiguration;
import co.selvevik.UffAsset;
import co.selvevik.android.GestureManager;
import co.selvevik.android.Javascript;
import co.selvevik.shadow.LeiaRenderer;
import co.selvevik.shadow.ShadowRenderer;
import co.selvevik.shadow.UffLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class})
public class RendererTest {
    private Host host;
    private ShadowRenderer gl;
    private UffLoader loader;

    @Before
    public void start() {
        host = Host.start();
        // Both bridges are fetched from the web view as the page sees them.
        gl = (ShadowRenderer) shadowOf(host.webView).getJavascriptInterface("glWidget");
        loader = (UffLoader) shadowOf(host.webView).getJavascriptInterface("uffLoader");
    }

    /** The scene calls the stand-in renderer was given, as it logs them. */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        // In log order; the list grows through the whole test unless ShadowLog is cleared.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native-lib")) calls.add(item.msg);
        return calls;
    }

    private static boolean called(String fragment) {
        return calls().stream().anyMatch(c -> c.contains(fragment));
    }

    private UffAsset load(String path, boolean fromAssets) {
        AtomicReference<String> id = new AtomicReference<>();
        Object thread = Host.call(() -> {
            Object t = loader._load(path, fromAssets);
            // Registering inside the same bridge call gives the thread an id before the test waits
            // on its signal.
            id.set(host.register(t));
            return t;
        });
        // Every load, including one that yields no asset, must complete with "Success" within ten
        // seconds or the test fails.
        assertTrue(host.emitted(id.get(), "complete", "\"Success\""));
        // _getAsset is read only after the complete signal.
        return (UffAsset) ((UffLoader.LoadThread) thread)._getAsset();
    }

    private UffAsset asset(String name) throws Exception {
        File file = new File(host.activity.getFilesDir(), name);
        file.getParentFile().mkdirs();
        // The content is "bytes of " plus the name, so its length is known for the memory check.
        Files.write(file.toPath(), ("bytes of " + name).getBytes());
        return load(name, false);
    }

    @Test
    public void loadsAssetsFromFilesAndAssets() throws Exception {
        int before = UffAsset.getInstanceCount(0);
        UffAsset fromFiles = asset("models/head.uff");
        UffAsset fromAssets = load("body.uff", true);
        assertNotNull(fromFiles);
        assertNotNull(fromAssets);
        // Each of the two loads adds one to the count read with 0.
        assertEquals(before + 2, UffAsset.getInstanceCount(0));
        // Used memory covers at least the file's bytes plus four more.
        assertTrue(gl.getUsedMemory(0) >= "bytes of models/head.uff".length() + 4);

        Files.write(new File(host.activity.getFilesDir(), "empty.uff").toPath(), new byte[0]);
        // An empty file still completes with "Success" but gives no asset.
        assertNull(load("empty.uff", false));
        // A missing file gives no load thread at all, from either overload.
        assertNull(Host.call(() -> loader._load("missing.uff")));
        assertNull(Host.call(() -> loader._load("missing.uff", true)));
        // The page bootstrap replaced window.uffLoader.load with a function of its own.
        assertTrue(host.executed("window.uffLoader.load = function"));
    }

    @Test
    public void assetCalls() throws Exception {
        UffAsset asset = asset("a.uff");
        assertFalse(Host.call(asset::isCleared));
        Host.run(asset::clear);
        // clear marks the asset cleared.
        assertTrue(Host.call(asset::isCleared));
        Host.run(() -> asset.animate(12));
        // An asset with no scan data reports gender 0, and no skin colour or node matrix.
        assertEquals(0, ((ScanConfiguration) Host.call(asset::getScanConfiguration)).getGender());
        assertNull(Host.call(asset::_getScanSkinColor));
        assertNull(Host.call(() -> asset._getNodeMatrix("head", 0, 0, 0)));
        UffAsset texture = asset("t.uff");
        // The first setTexture, given an asset, returns 1; the second, given a string, returns 2.
        assertEquals(1, (int) Host.call(() -> asset.setTexture("skin", 0, texture, "skin.jpg", 7)));
        assertEquals(2, (int) Host.call(() -> asset.setTexture("eyes", 0, "not an asset", null, 0)));
        asset.setAnimation(texture, "arms", 2f, 1);
        asset.setSkeleton(null, "legs");
        // Setters called on the test thread still log; setSkeleton with null logs (nil).
        assertTrue(called("asset setAnimation") && called("speed=2") && called("asset setSkeleton (nil) nodeGroups=legs"));
        assertNull(UffAsset.load(new File(host.activity.getFilesDir(), "none.uff")));
        // The static load reads a file directly and gives null when it is missing.
        assertNotNull(UffAsset.load(new File(host.activity.getFilesDir(), "a.uff")));
    }

    @Test
    public void clampTimeAndTimeout() throws Exception {
        UffAsset asset = asset("anim.uff");
        // The stand-in's assets span 0..1000.
        assertEquals(250, asset.clampTime(2250));
        // Times wrap over the span: 2250 becomes 250, and 1000 itself becomes 0, so the end is
        // exclusive.
        assertEquals(0, asset.clampTime(1000));
        // remaining reads just under 1 right after creation and drops below 0 once the period has
        // passed.
        UffAsset.Timeout timeout = new UffAsset.Timeout(2000);
        float left = timeout.remaining();
        assertTrue(left > 0.9f && left <= 1f);
        UffAsset.Timeout over = new UffAsset.Timeout(1);
        Thread.sleep(20);
        assertTrue(over.remaining() < 0);
        // reset starts a new period, so the value is back at 0 or above.
        over.reset();
        assertTrue(over.remaining() >= 0);
    }

    @Test
    public void sceneAssets() throws Exception {
        UffAsset model = asset("model.uff"), scan = asset("scan.uff"), scene = asset("scene.uff"), animation = asset("walk.uff");
        // The second argument is logged as the namespace.
        Host.run(() -> gl.setModel(model, "avatar"));
        assertSame(model, Host.call(gl::getModel));
        assertTrue(called("setModel") && called("namespace=avatar"));
        // A non-asset removes the current model, logged as removeAsset.
        Host.run(() -> gl.setModel("not an asset"));
        assertNull(Host.call(gl::getModel));
        assertTrue(called("removeAsset"));

        Host.run(() -> gl.setScan(scan));
        assertSame(scan, Host.call(gl::getScan));
        Host.run(() -> gl.setScene(scene));
        assertSame(scene, Host.call(gl::getScene));
        // setAnimation logs its duration and whether it reverses. When omitted, autoReverse
        // defaults to on and the duration to 0.
        Host.run(() -> gl.setAnimation(animation, 3f, false));
        assertTrue(called("setAnimation") && called("duration=3 autoReverse=0"));
        Host.run(() -> gl.setAnimation(animation, 2f));
        assertTrue(called("duration=2 autoReverse=1"));
        Host.run(() -> gl.setAnimation(animation));
        assertTrue(called("duration=0 autoReverse=1"));
        assertSame(animation, Host.call(gl::getAnimation));

        // Logged as bone, model namespace and offset.
        Host.run(() -> gl.setCameraAnimation(animation, "avatar", "head", 1, 2, 3));
        assertTrue(called("bone=head model=avatar offset=1,2,3"));
        assertSame(animation, Host.call(gl::getCameraAnimation));

        // clear empties both scan and scene.
        Host.run(gl::clear);
        assertNull(Host.call(gl::getScan));
        assertNull(Host.call(gl::getScene));
        assertTrue(called("clear"));
    }

    @Test
    public void outfitsAreAddedReplacedAndRemoved() throws Exception {
        UffAsset hat = asset("hat.uff"), cap = asset("cap.uff");
        // The third argument is logged as the bone.
        Host.run(() -> gl.setOutfit("head", hat, "skull"));
        assertSame(hat, Host.call(() -> gl.getOutfit("head")));
        assertTrue(called("setOutfit head") && called("bone=skull"));
        ShadowLog.clear();
        Host.run(() -> gl.setOutfit("head", cap));
        assertSame(cap, Host.call(() -> gl.getOutfit("head")));
        List<String> replaced = calls();
        // Replacing an outfit removes the old asset before adding the new one.
        assertTrue(replaced.get(0).startsWith("removeAsset") && replaced.get(1).startsWith("addAsset"));
        // null removes the outfit, logged as (nil).
        Host.run(() -> gl.setOutfit("head", null));
        assertNull(Host.call(() -> gl.getOutfit("head")));
        assertTrue(called("setOutfit head (nil)"));
    }

    @Test
    public void attributesAreIndexedAndAppliedToTheModel() throws Exception {
        // Index 0 of an empty list returns null and adds nothing; index -1 appends, as the next
        // two calls do.
        assertNull(Host.call(() -> gl.setAttribute(0, "hair", "red")));
        Host.call(() -> gl.setAttribute(-1, "hair", "red", "head"));
        Host.call(() -> gl.setAttribute(-1, "eyes", "blue"));
        assertEquals(2, (int) Host.call(gl::getAttributeCount));
        assertEquals("eyes", ((ShadowRenderer.Attribute) Host.call(() -> gl.getAttribute(1))).getName());
        // Indexes past the end or below zero give null.
        assertNull(Host.call(() -> gl.getAttribute(2)));
        assertNull(Host.call(() -> gl.getAttribute(-1)));
        // Without a model, attributes are only stored.
        assertFalse(called("applyAttribute"));

        UffAsset model = asset("model.uff");
        // Setting a model applies every stored attribute to it.
        Host.run(() -> gl.setModel(model));
        // name, value and target reach the renderer as attribute, value and node groups.
        assertTrue(called("applyAttribute") && called("nodeGroups=head attribute=hair value=red"));
        // An attribute set without a target is passed with null node groups.
        assertTrue(called("nodeGroups=null attribute=eyes value=blue"));

        ShadowLog.clear();
        // Replacing at an existing index returns the entry with its new value, and applies it to
        // the model at once.
        ShadowRenderer.Attribute replaced = Host.call(() -> gl.setAttribute(0, "hair", "black", "head"));
        assertEquals("black", replaced.getValue());
        assertEquals("head", replaced.getTarget());
        assertTrue(called("attribute=hair value=black"));
        // An index past the end gives null.
        assertNull(Host.call(() -> gl.setAttribute(5, "x", "y")));
        // A null name and value remove the entry at that index and return it. Removing "eyes" at 1
        // leaves one entry.
        assertEquals("eyes", ((ShadowRenderer.Attribute) Host.call(() -> gl.setAttribute(1, null, null))).getName());
        assertEquals(1, (int) Host.call(gl::getAttributeCount));
        // Removing past the end gives null.
        assertNull(Host.call(() -> gl.setAttribute(3, null, null)));

        // applyAttribute returns 0 here; without a value it passes null.
        assertEquals(0, (int) Host.call(() -> gl.applyAttribute(model, "body", "tone", "dark")));
        assertTrue(called("nodeGroups=body attribute=tone value=dark"));
        Host.call(() -> gl.applyAttribute(model, "body", "tone"));
        assertTrue(called("nodeGroups=body attribute=tone value=null"));
        // Anything but an asset passes no asset.
        assertEquals(0, (int) Host.call(() -> gl.applyAttribute("nothing", "body", "tone", "dark")));
        assertEquals(0, (int) Host.call(() -> gl.applyAttribute(null, "body", "tone")));
    }

    @Test
    public void boundariesBoneScalesAndModifiers() {
        // One bridge call makes all sixteen changes and then applies them.
        Host.run(() -> {
            gl.addModelBoundary("spine", 1.5f, 2);
            gl.removeModelBoundary("spine", 1.5f, 2);
            gl.addModelBoundary("spine", 1f, 1, "hips");
            gl.removeModelBoundary("spine", 1f, 1, "hips");
            gl.addModelBoneScale("arm", 1, 2, 3);
            gl.removeModelBoneScale("arm", 1, 2, 3);
            gl.addModelBoneScale("arm", 1, 1, 1, "chest");
            gl.removeModelBoneScale("arm", 1, 1, 1, "chest");
            gl.addOutfitBoundary("coat", "spine", 2f, 0);
            gl.removeOutfitBoundary("coat", "spine", 2f, 0);
            gl.addOutfitBoundary("coat", "spine", 2f, 0, "hips");
            gl.removeOutfitBoundary("coat", "spine", 2f, 0, "hips");
            gl.addOutfitBoneScale("coat", "arm", 2, 2, 2);
            gl.removeOutfitBoneScale("coat", "arm", 2, 2, 2);
            gl.addOutfitBoneScale("coat", "arm", 2, 2, 2, "chest");
            gl.removeOutfitBoneScale("coat", "arm", 2, 2, 2, "chest");
            gl.applyModifiers();
        });
        // The expected lines are compared with the last lines of the log, whatever was logged
        // before them.
        List<String> calls = calls();
        // Overloads without origin log origin=null, model-level calls log outfit=null, and
        // applyModifiers logs updateBoundaries.
        String[] expected = {
            "add boundary bone=spine dimension=1.5 direction=2 outfit=null origin=null",
            "remove boundary bone=spine dimension=1.5 direction=2 outfit=null origin=null",
            "add boundary bone=spine dimension=1 direction=1 outfit=null origin=hips",
            "remove boundary bone=spine dimension=1 direction=1 outfit=null origin=hips",
            "add bone scale bone=arm scale=1,2,3 outfit=null origin=null",
            "remove bone scale bone=arm scale=1,2,3 outfit=null origin=null",
            "add bone scale bone=arm scale=1,1,1 outfit=null origin=chest",
            "remove bone scale bone=arm scale=1,1,1 outfit=null origin=chest",
            "add boundary bone=spine dimension=2 direction=0 outfit=coat origin=null",
            "remove boundary bone=spine dimension=2 direction=0 outfit=coat origin=null",
            "add boundary bone=spine dimension=2 direction=0 outfit=coat origin=hips",
            "remove boundary bone=spine dimension=2 direction=0 outfit=coat origin=hips",
            "add bone scale bone=arm scale=2,2,2 outfit=coat origin=null",
            "remove bone scale bone=arm scale=2,2,2 outfit=coat origin=null",
            "add bone scale bone=arm scale=2,2,2 outfit=coat origin=chest",
            "remove bone scale bone=arm scale=2,2,2 outfit=coat origin=chest",
            "updateBoundaries"};
        assertEquals(java.util.Arrays.asList(expected), calls.subList(calls.size() - expected.length, calls.size()));
    }

    @Test
    public void scanCallsScaleAndOffsetMatrix() throws Exception {
        // Without a scan, both calls return an error message instead of null.
        assertEquals("No scan to update", Host.call(() -> gl.updateScan("fit", "strict")));
        assertEquals("No scan to adjust", Host.call(() -> gl.adjustScan("{}")));
        UffAsset scan = asset("scan.uff");
        Host.run(() -> gl.setScan(scan));
        // With a scan set, both return null.
        assertNull(Host.call(() -> gl.updateScan("fit", "strict")));
        assertNull(Host.call(() -> gl.adjustScan("{}")));
        Host.run(() -> gl.setScanScale(1.25f));
        assertEquals(1.25f, Host.call(gl::getScanScale), 0);
        Javascript.FloatArray matrix = (Javascript.FloatArray) Host.call(gl::_getScanOffsetMatrix);
        assertEquals(16, matrix.getLength());
        // i % 5 == 0 picks indexes 0, 5, 10 and 15, the diagonal of a 4x4 matrix, so the offset
        // matrix starts as identity.
        for (int i = 0; i < 16; ++i) assertEquals(i % 5 == 0 ? 1f : 0f, matrix.at(i), 0);
        // The bootstrap replaced getScanOffsetMatrix with a function of its own.
        assertTrue(host.executed("window.glWidget.getScanOffsetMatrix = function"));
    }

    @Test
    public void playAndDrawFrameCounter() {
        assertFalse(Host.call(gl::isPlaying));
        Host.run(() -> gl.play(true));
        assertTrue(Host.call(gl::isPlaying));

        GLSurfaceView view = host.activity.findViewById(R.id.glView);
        // setDrawFrame counts: false subtracts one, true adds one, and the view renders
        // continuously only at 0. The first false switches to when-dirty.
        Host.run(() -> gl.setDrawFrame(false));
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        Host.run(() -> gl.setDrawFrame(false));
        // Back to -1: still not drawing, and no switch.
        Host.run(() -> gl.setDrawFrame(true));
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        Host.run(() -> gl.setDrawFrame(true));
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        // Only the two mode switches log a [GL] line about drawing.
        assertEquals(2, ShadowLog.getLogsForTag("Shadow").stream().filter(l -> l.msg.startsWith("[GL] ") && l.msg.contains("rawing")).count());
    }

    @Test
    public void cameraLimitsViewsAndNodes() throws Exception {
        GLRenderer.Camera camera = Host.call(gl::getCamera);
        // The camera starts at distance 5.
        assertEquals(5f, camera.getDistance(), 0);
        camera.setTarget(1, 2, 3);
        assertEquals(2f, camera.getTargetY(), 0);
        camera.setTargetX(4);
        camera.setTargetZ(6);
        camera.setOrientation(10);
        camera.setElevation(20);
        camera.setRoll(0);
        camera.setFov(60);
        assertEquals(4f, camera.getTargetX(), 0);
        assertEquals(6f, camera.getTargetZ(), 0);
        assertEquals(10f, camera.getOrientation(), 0);
        assertEquals(60f, camera.getFov(), 0);

        Host.run(() -> gl.setCameraDistanceLimits(2, 4));
        // New limits clamp the current values at once: distance 5 becomes 4.
        assertEquals(4f, camera.getDistance(), 0);
        Host.run(() -> gl.setCameraTargetLimits(-1, 1, -1, 1, 0.5f));
        // Target x is clamped from 4 to 1 and y from 2 to 0.5.
        assertEquals(1f, camera.getTargetX(), 0);
        assertEquals(0.5f, camera.getTargetY(), 0);
        Host.run(() -> gl.setCameraRotationLimits(-10, 15, -5, 5));
        // The first pair bounds elevation (20 becomes 15), the second bounds orientation (10
        // becomes 5).
        assertEquals(15f, camera.getElevation(), 0);
        assertEquals(5f, camera.getOrientation(), 0);
        // The overload with a third pair is accepted too.
        Host.run(() -> gl.setCameraRotationLimits(-10, 15, -5, 5, -1, 1));

        // The six values are split between horizontal and vertical views, as the getters below
        // show.
        Host.run(() -> gl.setViews(8, 0.5f, 0.1f, 2, 0.25f, 0.05f));
        assertEquals(8, gl.horizontalViews.getCount());
        assertEquals(0.5f, gl.horizontalViews.getRange(), 0);
        assertEquals(0.05f, gl.verticalViews.getParallax(), 0);

        UffAsset model = asset("model.uff");
        // A frame being drawn holds the renderer's lock, and the bridge call waits for it.
        java.lang.reflect.Field nativeData = GLRenderer.class.getDeclaredField("nativeData");
        nativeData.setAccessible(true);
        Thread bridge = new Thread(() -> gl.setCameraFromNodes(model, "head", "feet", new float[] {1, 2}));
        synchronized (nativeData.get(gl)) {
            bridge.start();
            // waitFor polls until the thread is blocked on the monitor; leaving the synchronized
            // block then lets it run.
            assertTrue(Host.waitFor(() -> bridge.getState() == Thread.State.BLOCKED));
        }
        // After join, its logged call can be checked.
        bridge.join();
        assertTrue(called("setCameraFromNodes head feet"));
        ShadowLog.clear();
        // A non-asset model logs nothing.
        Host.run(() -> gl.setCameraFromNodes("nothing", "head", "feet", null));
        assertFalse(called("setCameraFromNodes"));
    }

    private static MotionEvent event(int action, float... xy) {
        // xy holds x,y pairs, and an odd last value is ignored. Pointer ids run from 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. Every other field is 0, apart from x and y
        // precision of 1.
        return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void gesturesRotatePanAndZoomTheCamera() {
        GLSurfaceView view = host.activity.findViewById(R.id.glView);
        // Gives the view a 200x400 size before any touch.
        view.layout(0, 0, 200, 400);
        GLRenderer.Camera camera = gl.camera;
        ShadowLog.clear();
        // A touch down disables camera animation, logged with 0 and 250.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        assertTrue(called("enableCameraAnimation 0 250"));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 140, 100));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 180, 100));
        // Dragging 80 pixels right makes orientation negative.
        assertTrue(camera.getOrientation() < 0);
        float orientation = camera.getOrientation();

        // The action carries pointer index 1 in its upper bits: the second finger goes down.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180, 100, 180, 200));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 170, 100, 170, 200));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 100, 160, 200));
        // Moving both fingers together pans: orientation stays and target x grows.
        assertEquals(orientation, camera.getOrientation(), 0);
        assertTrue(camera.getTargetX() > 0);

        float distance = camera.getDistance();
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 50, 160, 250));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 160, 20, 160, 280));
        // Fingers 100 apart moving to 260 apart shorten the distance.
        assertTrue(camera.getDistance() < distance);

        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160, 20, 160, 280));
        // Lifting one finger keeps animation off; only the last finger up re-enables it, logged
        // with 1 and 500.
        assertFalse(called("enableCameraAnimation 1 500"));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 160, 20));
        assertTrue(called("enableCameraAnimation 1 500"));
    }

    @Test
    public void pointerSetCountsFingersDown() {
        List<String> touches = new ArrayList<>();
        GestureManager gestures = new GestureManager(RuntimeEnvironment.getApplication()) {
            @Override public void onBeginTouch() { touches.add("begin"); }
            @Override public void onEndTouch() { touches.add("end"); }
        };
        // onTouch returns true for a down.
        assertTrue(gestures.onTouch(null, event(MotionEvent.ACTION_DOWN, 1, 1)));
        assertFalse(gestures.isMultiTouch());
        gestures.onTouch(null, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 1, 5, 5));
        assertTrue(gestures.isMultiTouch());
        gestures.onTouch(null, event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 1, 5, 5));
        assertFalse(gestures.isMultiTouch());
        // begin and end fire only for the first finger down and the last one up.
        assertEquals(List.of("begin"), touches);
        gestures.onTouch(null, event(MotionEvent.ACTION_UP, 1, 1));
        assertEquals(List.of("begin", "end"), touches);
    }

    @Test
    public void nextPow2OfBothRenderers() throws Exception {
        // Private static methods, reached by reflection.
        Method shadow = ShadowRenderer.class.getDeclaredMethod("nextPow2", int.class);
        Method leia = LeiaRenderer.class.getDeclaredMethod("nextPow2", int.class);
        shadow.setAccessible(true);
        leia.setAccessible(true);
        assertEquals(256, shadow.invoke(null, 100));
        assertEquals(512, shadow.invoke(null, 300));
        // An exact power of two maps to itself.
        assertEquals(1024, shadow.invoke(null, 1024));
        assertEquals(512, leia.invoke(null, 300));
        assertEquals(2048, leia.invoke(null, 1080));
    }

    /** Records the attribute lists it is asked for. (EGL's own classes need natives Robolectric has not.) */
    private static final class SpecRecorder implements EGL10 {
        private final List<int[]> specs;
        SpecRecorder(List<int[]> specs) { this.specs = specs; }
        /**
         * Copies the spec, so later changes by the caller do not alter the record; every other
         * method does nothing.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] c, int n, int[] num) { specs.add(spec.clone()); return true; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] num) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface a, EGLSurface b, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
        public boolean eglReleaseThread() { return false; }
    }

    @Test
    public void chooseConfigAsksForARecordableSurfaceOnlyWhenRecording() {
        List<int[]> specs = new ArrayList<>();
        EGL10 egl = new SpecRecorder(specs);
        // The static form is asked for a recordable surface; the renderer's own call here does not
        // record.
        GLRenderer.chooseConfig(egl, null, true);
        gl.chooseConfig(egl, null);
        int[] recordable = specs.get(0), plain = specs.get(1);
        // The recordable list ends with the attribute 0x3142 set to 1, then EGL_NONE.
        assertEquals(0x3142, recordable[recordable.length - 3]);
        assertEquals(1, recordable[recordable.length - 2]);
        assertEquals(EGL10.EGL_NONE, recordable[recordable.length - 1]);
        // The plain list has EGL_NONE two places before its end, after EGL_RENDERABLE_TYPE set to
        // 4, so the two slots after it are past the terminator.
        assertEquals(EGL10.EGL_NONE, plain[plain.length - 3]);
        assertEquals(4, plain[plain.length - 4]);
        assertEquals(EGL10.EGL_RENDERABLE_TYPE, plain[plain.length - 5]);
    }
}
