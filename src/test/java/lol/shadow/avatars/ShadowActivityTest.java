/*
 * Robolectric tests that drive ShadowActivity through the Host helper. Each test calls Host.start
 * for a fresh activity, exercises one area of the activity's public and bridge methods, and checks
 * the result. The areas are layout state, texts, margins, sharing, intents, permissions, settings,
 * analytics and scripts run in the web views. The checks look at views, started intents, logs, or
 * the script text that host.executed and host.emitted search for. Activity calls are wrapped in
 * Host.run or Host.call, and later steps are awaited with Host.idle or Host.waitFor. Static
 * helpers pack element states and masks for setUIGroupState, give views a size, write PNG fixtures
 * and make packages resolvable.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.selvevik.android.FileSystem;
import co.selvevik.android.Javascript;
import co.selvevik.shadow.ShadowRenderer;
import co.selvevik.shadow.UffLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import lol.shadow.avatars.ShadowActivity.UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Registers Host.RecordingWebView and Host.ToastWithView as Robolectric shadows for every test in
 * the class; the web view and toast checks below read through these shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.ToastWithView.class})
public class ShadowActivityTest {

    // Places one element's value at the bit offset UI.OffsetOf returns, so the states of several
    // elements in one group can be ORed into a single int. With an offset of 4, a value of 3
    // becomes 48. The values used in these tests range from 0 to 3.
    private static int state(int element, int value) {
        return value << UI.OffsetOf(element);
    }

    // Builds the mask argument of setUIGroupState by ORing UI.MaskOf of each listed element; with
    // no elements it returns 0. mainGroupStateDrivesTheViews shows that elements left out of the
    // mask keep their state, so an element must be listed here even when its new value is 0.
    private static int mask(int... elements) {
        int mask = 0;
        for (int element : elements) mask |= UI.MaskOf(element);
        return mask;
    }

    /** Draws the drawer's frames, as the screen would; true when it is open. */
    private static boolean settled(DrawerLayout drawer) {
        // computeScroll advances the drawer's open or close animation by one step. Tests call
        // settled repeatedly through Host.waitFor, so the drawer reaches its final position before
        // isDrawerOpen is relied on.
        drawer.computeScroll();
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /** MediaStore as apps of targetSdk 28 had it: it takes the file's path. */
    public static class LegacyMediaStore extends android.content.ContentProvider {
        /**
         * Every ContentValues passed to insert, in call order; tests read the first entry for the
         * storage copy and the last one for updateMediaStore.
         */
        final java.util.List<android.content.ContentValues> inserted = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Queries, type lookups, deletes and updates do nothing: the tests only check what was
         * inserted.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returns the given uri with the running insert count appended, so the second insert
         * returns that uri with "/2" at the end.
         */
        @Override public Uri insert(Uri uri, android.content.ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, Integer.toString(inserted.size()));
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    // The Robolectric application context, used where a test changes the package manager or
    // permissions without going through a started activity.
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // Checks what Host.start leaves behind. The action bar, drawer, GL view and overlay exist. The
    // main web view has all five bridges under their script names, with the bundled index page
    // loaded. The overlay has only the host bridge, and a job is scheduled.
    @Test
    public void startShowsTheScreenRegistersTheBridgesAndSchedulesTheJob() {
        Host host = Host.start();
        ShadowActivity activity = host.activity;
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.glView) instanceof GLSurfaceView);
        assertTrue(host.overlay instanceof OverlayWebView);

        ShadowWebView web = shadowOf(host.webView);
        // assertSame requires the activity itself to be the bridge named host.
        assertSame(activity, web.getJavascriptInterface("host"));
        assertTrue(web.getJavascriptInterface("fileSystem") instanceof FileSystem);
        assertTrue(web.getJavascriptInterface("glWidget") instanceof ShadowRenderer);
        assertTrue(web.getJavascriptInterface("uffLoader") instanceof UffLoader);
        assertTrue(web.getJavascriptInterface("Java") instanceof Javascript);
        // Robolectric records the URL last passed to loadUrl; the main page comes from the app
        // assets.
        assertEquals("file:///android_asset/Index.html", web.getLastLoadedUrl());
        assertSame(activity, shadowOf(host.overlay).getJavascriptInterface("host"));

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // get(0) throws on an empty list, so this also fails if start scheduled no job; only the
        // first pending job is read.
        assertEquals(1001, scheduler.getAllPendingJobs().get(0).getId());
    }

    // Checks that the bootstrap script exposes every bridge to the page and that a second
    // onPageFinished for the same page adds no script. It also checks that the overlay gets its
    // own, smaller bootstrap.
    @Test
    public void pageFinishedInjectsTheBootstrapOncePerPage() {
        Host host = Host.start();
        // The last script evaluated on the main web view after start is taken as the bootstrap;
        // each string below must appear in it.
        String main = host.scripts().get(host.scripts().size() - 1);
        for (String part : new String[] {"window.Java.Signal", "window.fileSystem.download", "window.uffLoader.load",
            "window.glWidget.getScanOffsetMatrix", "window.host.startRecording", "window.Java.onInitialized()",
            "window.onJavaInitialized()"})
            assertTrue(part, main.contains(part));
        // forgetObject reaches the bridge's forget(String).
        assertTrue(main.contains("this.forget(id)"));
        // The forget call must go through this.forget, not an underscore-prefixed name.
        assertFalse(main.contains("_forgetObject"));

        // The script count before a repeated onPageFinished; the count must not change, so the
        // bootstrap is injected once per page.
        int count = host.scripts().size();
        // Calls the recorded WebViewClient directly with the URL already loaded, as a second
        // finish event for the same page.
        shadowOf(host.webView).getWebViewClient().onPageFinished(host.webView, "file:///android_asset/Index.html");
        Host.idle();
        assertEquals(count, host.scripts().size());

        // After Host.load finishes the overlay's page, its first recorded script is taken as the
        // overlay bootstrap.
        host.overlay.loadUrl("file:///overlay.html");
        Host.load(host.overlay);
        String overlay = Host.scripts(host.overlay).get(0);
        assertTrue(overlay.contains("window.host.execute"));
        // The overlay bootstrap reaches host.execute but not the loader bridge, which exists only
        // on the main web view.
        assertFalse(overlay.contains("window.uffLoader"));
    }

    @Test
    public void mainGroupStateDrivesTheViews() throws Exception {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        GLSurfaceView gl = a.findViewById(R.id.glView);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // One call sets six elements of the main group. Splash 0 hides the splash frame, toolbar 0
        // hides the action bar and GL 2 shows the GL view. Overlay 2 makes the overlay touchable,
        // drawer 3 unlocks and opens the drawer, and login 1 adds a fragment to mainLayout. Each
        // value is checked by an assertion below.
        Host.run(() -> a.setUIGroupState(UI.Main.group,
            state(UI.Main.SPLASH, 0) | state(UI.Main.TOOLBAR, 0) | state(UI.Main.GLWIDGET, 2) | state(UI.Main.OVERLAYWEBVIEW, 2)
                | state(UI.Main.DRAWER, 3) | state(UI.Main.LOGIN, 1),
            mask(UI.Main.SPLASH, UI.Main.TOOLBAR, UI.Main.GLWIDGET, UI.Main.OVERLAYWEBVIEW, UI.Main.DRAWER, UI.Main.LOGIN)));

        assertEquals(View.INVISIBLE, a.findViewById(R.id.splash_frame).getVisibility());
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, gl.getVisibility());
        // While the GL view is shown, the main web view is only WRAP_CONTENT high.
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, host.webView.getLayoutParams().height);
        assertTrue(((OverlayWebView) host.overlay).touchable);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        // Opening the drawer animates, so the test waits on settled instead of reading
        // isDrawerOpen once.
        assertTrue(Host.waitFor(() -> settled(drawer)));
        assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.mainLayout));

        // Elements outside the mask keep their state; hiding the GL view gives the page the height back.
        Host.run(() -> a.setUIGroupState(UI.Main.group, state(UI.Main.TOOLBAR, 3), mask(UI.Main.TOOLBAR, UI.Main.GLWIDGET, UI.Main.LOGIN)));
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, gl.getVisibility());
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, host.webView.getLayoutParams().height);
        assertEquals(View.VISIBLE, host.overlay.getVisibility());
        // Login 0 removes the fragment from mainLayout.
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.mainLayout));

        // The hidden overlay shown focused (3) takes the focus, and the keyboard follows the focused view.
        Host.run(() -> a.setUIGroupState(UI.Main.group, state(UI.Main.OVERLAYWEBVIEW, 0), mask(UI.Main.OVERLAYWEBVIEW)));
        // Robolectric lays out no size for the web view, so it gets 100 by 200 before it is asked
        // to take focus.
        size(host.overlay, 100, 200);
        // Overlay 3 on the hidden overlay shows it and moves the focus to it.
        Host.run(() -> a.setUIGroupState(UI.Main.group, state(UI.Main.OVERLAYWEBVIEW, 3), mask(UI.Main.OVERLAYWEBVIEW)));
        assertTrue(host.overlay.isFocused());
        shadowOf(a).setCurrentFocus(host.overlay); // Robolectric's activity does not follow the window's focus
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keyboard 1 opens the soft input for the current focus set just above.
        Host.run(() -> a.setUIGroupState(UI.Main.group, state(UI.Main.KEYBOARD, 1), mask(UI.Main.KEYBOARD)));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // Keyboard 0 hides the soft input again.
        Host.run(() -> a.setUIGroupState(UI.Main.group, state(UI.Main.KEYBOARD, 0), mask(UI.Main.KEYBOARD)));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void drawerAndIconGroupsSetTheirItems() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // Drawer group: settings 0 hides its item, list 1 shows its item disabled and play 3
        // checks its item; the asserts below pin each mapping.
        Host.run(() -> a.setUIGroupState(UI.Drawer.group, state(UI.Drawer.SETTINGS, 0) | state(UI.Drawer.LIST, 1) | state(UI.Drawer.PLAY, 3),
            mask(UI.Drawer.SETTINGS, UI.Drawer.LIST, UI.Drawer.PLAY)));
        assertFalse(drawer.findItem(R.id.nav_settings).isVisible());
        assertTrue(drawer.findItem(R.id.nav_list).isVisible());
        assertFalse(drawer.findItem(R.id.nav_list).isEnabled());
        assertTrue(drawer.findItem(R.id.nav_play).isChecked());

        Menu menu = ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is waited for until action_share exists, since findItem returns null
        // before the menu is built and the icon group needs those items.
        assertTrue(Host.waitFor(() -> menu.findItem(R.id.action_share) != null));
        // Back 2 turns on the home-as-up arrow. Share 1 leaves the item visible but disabled, with
        // icon alpha 0x7e. Valid 3 leaves it enabled at full alpha 0xff.
        Host.run(() -> a.setUIGroupState(UI.Icons.group, state(UI.Icons.BACK, 2) | state(UI.Icons.SHARE, 1) | state(UI.Icons.VALID, 3),
            mask(UI.Icons.BACK, UI.Icons.SHARE, UI.Icons.VALID)));
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        MenuItem share = menu.findItem(R.id.action_share), valid = menu.findItem(R.id.action_valid);
        assertTrue(share.isVisible());
        assertFalse(share.isEnabled());
        assertEquals(0x7e, share.getIcon().getAlpha());
        assertTrue(valid.isEnabled());
        assertEquals(0xff, valid.getIcon().getAlpha());
    }

    @Test
    public void uiTextSetsTitlesSplashOverlayAndDrawerItems() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // Text on the toolbar element becomes the action bar title and turns on title display.
        Host.run(() -> a.setUIText(UI.Main.group, UI.Main.TOOLBAR, "Editor"));
        assertEquals("Editor", a.getSupportActionBar().getTitle());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0);
        // An empty title switches the bar to showing its logo.
        Host.run(() -> a.setUIText(UI.Main.group, UI.Main.TOOLBAR, ""));
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);

        Host.run(() -> a.setUIText(UI.Main.group, UI.Main.SPLASH, "Almost there"));
        assertEquals("Almost there", ((TextView) a.findViewById(R.id.splash_text)).getText().toString());

        Host.run(() -> a.setUIText(UI.Main.group, UI.Main.OVERLAYWEBVIEW, "pages/caption.html"));
        assertEquals("file://" + new File(a.getFilesDir(), "pages/caption.html").getAbsolutePath(), shadowOf(host.overlay).getLastLoadedUrl());
        // An empty path loads about:blank into the overlay.
        Host.run(() -> a.setUIText(UI.Main.group, UI.Main.OVERLAYWEBVIEW, ""));
        assertEquals("about:blank", shadowOf(host.overlay).getLastLoadedUrl());

        Host.run(() -> a.setUIText(UI.Drawer.group, UI.Drawer.LOGOUT, "Sign out"));
        assertEquals("Sign out", ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout).getTitle());

        // The old flag form: each flag names its own element, unused bits do nothing.
        Host.run(() -> a.setUIText(UI.SPLASH, "Old splash"));
        assertEquals("Old splash", ((TextView) a.findViewById(R.id.splash_text)).getText().toString());
        Host.run(() -> a.setUIText(UI.TOOLBAR, "Old title"));
        assertEquals("Old title", a.getSupportActionBar().getTitle());
        Host.run(() -> a.setUIText(UI.NAV_LOGOUT, "Old logout"));
        assertEquals("Old logout", ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout).getTitle());
        Host.run(() -> a.setUIText(UI.OVERLAY_WEBVIEW, "pages/old.html"));
        assertEquals("file://" + new File(a.getFilesDir(), "pages/old.html").getAbsolutePath(), shadowOf(host.overlay).getLastLoadedUrl());
        // Bit 0 in the old form names the settings drawer item.
        Host.run(() -> a.setUIText(1 << 0, "Old settings"));
        assertEquals("Old settings", ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings).getTitle());
        // Nothing is asserted after this call: it only has to return normally with a bit that
        // names no element.
        Host.run(() -> a.setUIText(1 << 8, "nothing"));
    }

    @Test
    public void marginsPlaceTheOverlayAndReachTheRenderer() throws Exception {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // Margins come in top, right, bottom, left order. Top 10 sets Y and left 40 sets X, and
        // width and height shrink by the sum of each opposing pair.
        Host.run(() -> a.setUIMargin(UI.Main.group, UI.Main.OVERLAYWEBVIEW, 10, 20, 30, 40));
        assertEquals(10f, host.overlay.getY(), 0);
        assertEquals(40f, host.overlay.getX(), 0);
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // Width loses right plus left, 20 + 40 = 60, from the real display width.
        assertEquals(metrics.widthPixels - 60, host.overlay.getLayoutParams().width);
        // Height loses top plus bottom, 10 + 30 = 40, and the status bar. It also loses the
        // navigation bar, but only when the device has neither a permanent menu key nor a hardware
        // back key.
        assertEquals(metrics.heightPixels - a.getStatusBarHeight() - 40
            - (android.view.ViewConfiguration.get(a).hasPermanentMenuKey() || android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_BACK)
                ? 0 : a.getNavigationBarHeight()), host.overlay.getLayoutParams().height);

        // Margins for the GL element go to the renderer registered as glWidget rather than to a
        // view.
        Host.run(() -> a.setUIMargin(UI.Main.group, UI.Main.GLWIDGET, 1, 2, 3, 4));
        // The renderer keeps them in a private field named margin, read here by reflection; the
        // array holds the four values in the order given.
        java.lang.reflect.Field margin = ShadowRenderer.class.getDeclaredField("margin");
        margin.setAccessible(true);
        assertArrayEquals(new float[] {1, 2, 3, 4}, (float[]) margin.get(shadowOf(host.webView).getJavascriptInterface("glWidget")), 0);
    }

    @Test
    public void heightsAndAppHeight() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        android.util.TypedValue tv = new android.util.TypedValue();
        // Resolves the theme's actionBarSize and converts it to pixels with the current display
        // metrics, the value getUIHeight must return for group 0 element 1.
        a.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        int bar = android.util.TypedValue.complexToDimensionPixelSize(tv.data, a.getResources().getDisplayMetrics());
        assertTrue(bar > 0);
        assertEquals(bar, (int) Host.call(() -> a.getUIHeight(0, 1)));
        // Element 2 of group 0 reports the main web view's measured height.
        assertEquals(host.webView.getMeasuredHeight(), (int) Host.call(() -> a.getUIHeight(0, 2)));
        // Group 1 element 1 reports 0.
        assertEquals(0, (int) Host.call(() -> a.getUIHeight(1, 1)));

        // getAppHeight(false) gives the height without taking off the bar.
        int full = Host.call(() -> a.getAppHeight(false));
        int barHeight = a.getSupportActionBar().getHeight();
        // The no-argument form subtracts the action bar's height, or 168 when the bar reports a
        // height of 0.
        assertEquals(full - (barHeight != 0 ? barHeight : 168), (int) Host.call(a::getAppHeight));
    }

    @Test
    public void statusbarToastDrawerLockAndOverlayFocus() throws Exception {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // The color string is parsed the same way Color.parseColor does and applied to the
        // window's status bar.
        Host.run(() -> a.setStatusbarColor("#123456"));
        assertEquals(Color.parseColor("#123456"), a.getWindow().getStatusBarColor());

        // The second argument true centers the toast text.
        Host.run(() -> a.showToast("Saved", true));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Gravity.CENTER holds both the horizontal and vertical center bits, so the masked value
        // equals CENTER only when the message view has both.
        assertEquals(Gravity.CENTER, ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getGravity() & Gravity.CENTER);

        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // false unlocks the start drawer; true locks it closed.
        Host.run(() -> a.lockDrawerMenu(false));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        Host.run(() -> a.lockDrawerMenu(true));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // Overlay 2 shows the overlay, and size gives it bounds, before focusOverlay is asked to
        // focus it.
        Host.run(() -> a.setUIGroupState(UI.Main.group, state(UI.Main.OVERLAYWEBVIEW, 2), mask(UI.Main.OVERLAYWEBVIEW)));
        size(host.overlay, 100, 200);
        Host.run(a::focusOverlay);
        assertTrue(host.overlay.isFocused());
        // focusOverlay also opens the soft keyboard.
        assertTrue(shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void drawerAccountShowsEmailAndImagesAndLogoutClearsThem() throws Exception {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // Fixture images go straight into the files dir: an 8 by 8 account picture and a 16 by 8
        // scene, so their widths tell them apart.
        writePng(new File(a.getFilesDir(), "me.png"), 8, 8, Color.RED);
        writePng(new File(a.getFilesDir(), "scene.png"), 16, 8, Color.BLUE);
        // The image arguments are paths relative to the files dir.
        Host.run(() -> a.setDrawerAccount("me@shadow.example", "me.png", "scene.png"));
        ImageView thumbnail = a.findViewById(R.id.nav_thumbnail);
        assertEquals("me@shadow.example", ((TextView) a.findViewById(R.id.nav_email)).getText().toString());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());
        // The thumbnail's height is set to the nav_image_height dimension.
        assertEquals((int) a.getResources().getDimension(R.dimen.nav_image_height), thumbnail.getLayoutParams().height);
        // Width 16 shows the second image went to drawer_scene.
        assertEquals(16, ((android.graphics.drawable.BitmapDrawable) ((ImageView) a.findViewById(R.id.drawer_scene)).getDrawable()).getBitmap().getWidth());

        // logout empties the email text and leaves the thumbnail with a BitmapDrawable whose
        // bitmap is null.
        Host.run(a::logout);
        assertEquals("", ((TextView) a.findViewById(R.id.nav_email)).getText().toString());
        assertNull(((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void menuAndDrawerItemsRunTheirActions() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // Each menu id is paired by index with the action name in the array below; the home button
        // maps to back.
        int[][] menu = {{R.id.action_pen}, {R.id.action_home}, {R.id.action_delete}, {R.id.action_caption}, {R.id.action_share},
            {R.id.action_valid}, {R.id.action_valid_small}, {R.id.action_valid_grey}, {R.id.action_send}, {R.id.action_more},
            {R.id.action_sandbox}, {android.R.id.home}};
        String[] actions = {"edit", "home", "delete", "caption", "share", "valid", "validsmall", "valid_grey", "send", "more", "sandbox", "back"};
        for (int i = 0; i < menu.length; ++i) {
            a.onOptionsItemSelected(new RoboMenuItem(menu[i][0]));
            Host.idle();
            // After the queue runs, the page must have been sent executeAction with that item's
            // name.
            assertTrue(actions[i], host.executed("executeAction(\"" + actions[i] + "\")"));
        }

        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        int[] items = {R.id.nav_settings, R.id.nav_shadow, R.id.nav_list, R.id.nav_edit, R.id.nav_play, R.id.nav_logout};
        String[] pages = {"sendToSettings", "sendToMainPage", "sendToList", "sendToEdit", "sendToPlay", "logout"};
        for (int i = 0; i < items.length; ++i) {
            // The drawer is opened before each selection so that the closing check below has an
            // effect to observe.
            drawer.openDrawer(GravityCompat.START);
            a.onNavigationItemSelected(new RoboMenuItem(items[i]));
            Host.idle();
            assertTrue(pages[i], host.executed("executeAction(\"" + pages[i] + "\")"));
            // Every drawer selection also closes the drawer.
            assertTrue(Host.waitFor(() -> !settled(drawer)));
        }
        // The logout item also logs "[APP] Logout" under the Shadow tag.
        assertTrue(ShadowLog.getLogsForTag("Shadow").stream().anyMatch(l -> l.msg.equals("[APP] Logout")));
    }

    @Test
    public void backClosesTheOpenDrawerElseGoesToThePage() {
        Host host = Host.start();
        DrawerLayout drawer = host.activity.findViewById(R.id.drawer_layout);
        // The first back press with the drawer open only closes the drawer; the page is not told.
        drawer.openDrawer(GravityCompat.START);
        assertTrue(Host.waitFor(() -> settled(drawer)));
        host.activity.onBackPressed();
        assertTrue(Host.waitFor(() -> !settled(drawer)));
        assertFalse(host.executed("executeAction(\"back\")"));
        // With the drawer closed, back reaches the page as executeAction("back").
        host.activity.onBackPressed();
        Host.idle();
        assertTrue(host.executed("executeAction(\"back\")"));
    }

    @Test
    public void deepLinkBecomesTheRequiredPage() {
        // Starting with a VIEW intent for a link makes the page redirect. The link's path and
        // query parameters stay readable until they are cleared.
        Host host = Host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shadow.example/create/42?name=Kim")));
        ShadowActivity a = host.activity;
        assertTrue(host.executed("executeAction(\"redirectToRequiredPage\")"));
        // Only the path is kept, without host or query.
        assertEquals("/create/42", Host.call(a::getRequiredPage));
        assertEquals("Kim", Host.call(() -> a.getRequiredParam("name")));
        // clearRequiredPage drops both the page and its parameters.
        Host.run(a::clearRequiredPage);
        assertNull(Host.call(a::getRequiredPage));
        assertNull(Host.call(() -> a.getRequiredParam("name")));
    }

    @Test
    public void newIntentGoesThroughOpenUriToTheRequiredPage() {
        Host host = Host.start();
        // A link arriving through a new intent uses sendToRequiredPage, while a link present at
        // start uses redirectToRequiredPage.
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shadow.example/play/7")));
        Host.idle();
        assertTrue(host.executed("executeAction(\"sendToRequiredPage\")"));
        assertEquals("/play/7", Host.call(host.activity::getRequiredPage));

        // A new intent without data (a notification, the launcher) reaches the page with no required page.
        host.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        Host.idle();
        assertNull(Host.call(host.activity::getRequiredPage));
    }

    @Test
    public void referrerIsTheFallbackRequiredPage() {
        Host host = Host.start();
        // Receiver.referrerString is static. With no link given at start, getRequiredPage falls
        // back to it and keeps only the path that follows the android-app scheme and package.
        Receiver.referrerString = "android-app://lol.shadow.avatars.app/http/shadow.example/gallery";
        assertEquals("/http/shadow.example/gallery", Host.call(host.activity::getRequiredPage));
        // Reading the referrer clears it, so it is used once and does not leak into later tests.
        assertNull(Receiver.referrerString);
    }

    @Test
    public void contentUpdateBroadcastReachesThePageUnlessStopped() {
        Host host = Host.start();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.activity);
        // A local broadcast with the content update action reaches the page as broadcastReceived
        // with "UPDATE_CONTENT" as its argument.
        broadcasts.sendBroadcast(new Intent("shadow.intent.action.UPDATE_CONTENT"));
        Host.idle();
        assertTrue(host.executed("executeAction(\"broadcastReceived\",\"UPDATE_CONTENT\")"));

        // The recorded scripts are cleared so the check below only sees scripts from after stop.
        host.scripts().clear();
        // After pause and stop, the same broadcast must no longer reach the page.
        host.controller.pause().stop();
        broadcasts.sendBroadcast(new Intent("shadow.intent.action.UPDATE_CONTENT"));
        Host.idle();
        assertFalse(host.executed("broadcastReceived"));
    }

    @Test
    public void networkChangesReachThePage() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network reads as offline, with status none.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity action is sent as an ordinary broadcast, and the page then gets
        // clientOffline or clientOnline.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(host.executed("executeAction(\"clientOffline\")"));
        assertTrue(Host.call(a::isOffline));
        assertEquals("none", Host.call(a::getConnectionStatus));

        // A connected Wi-Fi network reads as online, with status good.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertTrue(host.executed("executeAction(\"clientOnline\")"));
        assertFalse(Host.call(a::isOffline));
        assertEquals("good", Host.call(a::getConnectionStatus));

        // A connected mobile network reads as unknown; no broadcast is sent first, so
        // getConnectionStatus reads the current network when called.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals("unknown", Host.call(a::getConnectionStatus));
    }

    // Makes packageName resolvable for a launcher MAIN intent in the application's package
    // manager. isAppInstalled, startApp, shareLink and _startActivity then find it in the tests
    // that call this. The entry is app-wide and must be added before the call that looks it up.
    private static void install(String packageName) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = packageName + ".Main";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = info;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launch, resolve);
    }

    @Test
    public void shareLinkUsesTheChooserThePackageOrTheStore() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // A null package opens a system chooser around a SEND intent that carries the link as
        // EXTRA_TEXT.
        Host.run(() -> a.shareLink(null, "http://shadow.example/s/1"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://shadow.example/s/1", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A package that is not installed opens its store page, built from the package id.
        Host.run(() -> a.shareLink("com.chat.app", "http://shadow.example/s/1"));
        assertEquals("https://play.google.com/store/apps/details?id=com.chat.app", shadowOf(a).getNextStartedActivity().getDataString());

        install("com.chat.app");
        // The check uses the launcher entry added by install; "email" is not a package and reads
        // as absent.
        assertTrue(Host.call(() -> a.isAppInstalled("com.chat.app")));
        assertFalse(Host.call(() -> a.isAppInstalled("email")));
        // Once installed, the SEND intent targets that package directly.
        Host.run(() -> a.shareLink("com.chat.app", "http://shadow.example/s/1"));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.chat.app", share.getPackage());

        // "email" is handled apart from packages and opens the email item type.
        Host.run(() -> a.shareLink("email", "http://shadow.example/s/1"));
        assertEquals("vnd.android.cursor.item/email", shadowOf(a).getNextStartedActivity().getType());
        // Sharing also logs an analytics event whose action is link and whose label is the
        // package.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("&ea=link") && l.msg.contains("&el=com.chat.app")));
    }

    @Test
    public void copyToStorageAndShareFileAndUpdateMediaStore() throws Exception {
        // The fake provider is registered under the MediaStore authority, so the activity's
        // inserts land in media.inserted.
        LegacyMediaStore media = new LegacyMediaStore();
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        Host host = Host.start();
        ShadowActivity a = host.activity;
        File source = new File(a.getFilesDir(), "videos/clip");
        source.getParentFile().mkdirs();
        // Three bytes of source content at files/videos/clip.
        java.nio.file.Files.write(source.toPath(), new byte[] {1, 2, 3});

        // The copy goes to Downloads/Shadow under public storage, named from the first argument
        // plus the extension, so "clip" and "mp4" give clip.mp4. The message appears as a toast,
        // and the copy's path and video MIME type are inserted into the media store.
        File copied = Host.call(() -> a.copyToStorage("clip", "videos/clip", "mp4", "Saved!", false));
        assertTrue(copied.isFile());
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "Shadow/clip.mp4"), copied);
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(copied.getAbsolutePath(), media.inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("video/mp4", media.inserted.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // A missing source returns null and sends shareError to the page.
        assertNull(Host.call(() -> a.copyToStorage("missing", "videos/missing", "mp4", null, false)));
        assertTrue(host.executed("executeAction(\"shareError\")"));

        // A first share moves the file to Downloads/Shadow and shares it; a second shares that public copy.
        File take = new File(a.getFilesDir(), "videos/take");
        java.nio.file.Files.write(take.toPath(), new byte[] {4});
        // Run twice: after both runs the private file is gone, and both shares point at take.mp4
        // in the same folder as the earlier copy.
        for (int i = 0; i < 2; ++i) {
            Host.run(() -> a.shareFile("mp4", null, "take", "videos/take", "Share with", "My clip", "extra text"));
            Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The stream is a file Uri of the public copy, not of the private source.
            assertEquals(Uri.fromFile(new File(copied.getParentFile(), "take.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("video/mp4", send.getType());
            assertEquals("My clip", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertFalse(take.exists());
        }

        new File(a.getFilesDir(), "shots").mkdirs();
        java.nio.file.Files.write(new File(a.getFilesDir(), "shots/cap.png").toPath(), new byte[0]);
        // updateMediaStore takes a path relative to the files dir. It inserts the absolute path
        // with a MIME type from the extension: png gives image/png, as mp4 gave video/mp4 above.
        Host.run(() -> a.updateMediaStore("shots/cap.png"));
        android.content.ContentValues last = media.inserted.get(media.inserted.size() - 1);
        assertEquals(new File(a.getFilesDir(), "shots/cap.png").getAbsolutePath(), last.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/png", last.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void startAppAndOpenUrl() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // An uninstalled package opens its store page; once install has registered it, startApp
        // launches it by package.
        Host.run(() -> a.startApp("com.absent.app"));
        assertEquals("https://play.google.com/store/apps/details?id=com.absent.app", shadowOf(a).getNextStartedActivity().getDataString());
        install("com.game.app");
        Host.run(() -> a.startApp("com.game.app"));
        assertEquals("com.game.app", shadowOf(a).getNextStartedActivity().getPackage());
        // openUrl sends a plain VIEW intent for the link.
        Host.run(() -> a.openUrl("http://shadow.example/help"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shadow.example/help", view.getDataString());
    }

    @Test
    public void startActivityForAResultReachesThePage() throws Exception {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // Registers the target package so _startActivity finds it.
        install("com.editor.app");
        File shared = new File(a.getFilesDir(), "avatars/me.shadow");
        shared.getParentFile().mkdirs();
        java.nio.file.Files.write(shared.toPath(), new byte[] {7});

        // Arguments in order: action, package, class, file sent as data, MIME type, a JSON object
        // of extras, file sent as stream, and chooser title. host.init returns the id later used
        // to match the result.
        String id = host.init(() -> a._startActivity("android.intent.action.EDIT", "com.editor.app", "com.editor.app.Edit",
            "avatars/me.shadow", "application/x-shadow-avatar", "{\"count\":3,\"scale\":1.5,\"label\":\"x\"}", "avatars/me.shadow", null));
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        Intent intent = started.intent;
        // Package and class together give an explicit component.
        assertEquals(new ComponentName("com.editor.app", "com.editor.app.Edit"), intent.getComponent());
        // A request for a result in a new task would be cancelled at once.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Data paths relative to the files dir become file provider content URIs under files/.
        assertEquals("content://lol.shadow.avatars.fileprovider/files/avatars/me.shadow", intent.getDataString());
        // JSON values keep their kind: 3 becomes an int extra, 1.5 a float and "x" a string.
        assertEquals(3, intent.getIntExtra("count", 0));
        assertEquals(1.5f, intent.getFloatExtra("scale", 0), 0);
        assertEquals("x", intent.getStringExtra("label"));
        // The stream extra uses the same content Uri as the data.
        assertEquals(intent.getData(), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // RESULT_OK for this request completes its id with "success".
        shadowOf(a).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        assertTrue(host.emitted(id, "complete", "\"success\""));

        // With no package and a chooser title, the intent is wrapped in a chooser.
        String failedId = host.init(() -> a._startActivity(Intent.ACTION_PICK, null, null, null, "image/*", null, null, "Pick one"));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_CANCELED, null);
        // A cancelled result ends that id with the error "failed".
        assertTrue(host.emitted(failedId, "error", "\"failed\""));

        // A package that is not installed gives null instead of an id.
        assertNull(Host.call(() -> a._startActivity(Intent.ACTION_VIEW, "com.absent.app", null, null, null, null, null, null)));
    }

    @Test
    public void compatibleAppsAreThoseTakingAvatars() {
        // An activity of another package with a SEND filter for the avatar MIME type in the
        // default category; it is the one compatible app the activity should report.
        ComponentName component = new ComponentName("com.viewer.app", "com.viewer.app.Open");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("application/x-shadow-avatar");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);

        // The package manager is set up before Host.start.
        Host host = Host.start();
        assertEquals(1, (int) Host.call(host.activity::getCompatibleAppCount));
        ShadowActivity.CompatibleApp compatible = (ShadowActivity.CompatibleApp) Host.call(() -> host.activity.getCompatibleApp(0));
        assertEquals("com.viewer.app", compatible.getPackageName());
        assertEquals("com.viewer.app.Open", compatible.getClassName());
        // An index past the end gives null.
        assertNull(Host.call(() -> host.activity.getCompatibleApp(1)));
    }

    @Test
    public void takePictureAsksTheCameraForAFileOfTheApp() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // The camera is given a file provider URI for a path relative to the files dir, and the
        // photos folder is created first.
        String id = host.init(() -> a._takePicture("photos/face.jpg"));
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.parse("content://lol.shadow.avatars.fileprovider/files/photos/face.jpg"), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(new File(a.getFilesDir(), "photos").isDirectory());
        shadowOf(a).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // RESULT_OK completes the request.
        assertTrue(host.emitted(id, "complete", "\"success\""));
    }

    @Test
    public void permissionRequestAndItsResult() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // "write" asks for WRITE_EXTERNAL_STORAGE; the id stays pending until
        // onRequestPermissionsResult.
        String id = host.init(() -> a._requirePermission("write"));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Request code 0 with a denial ends the id with the error "denied".
        a.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(host.emitted(id, "error", "\"denied\""));

        // A second request gets a new id, and a grant completes it with "success".
        String again = host.init(() -> a._requirePermission("write"));
        a.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.emitted(again, "complete", "\"success\""));

        // Once the permission is held, _requirePermission returns null and issues no id.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(Host.call(() -> a._requirePermission("write")));

        // The dialog is built on the UI thread, and the queue is run so it shows before the check.
        a.runOnUiThread(() -> a.showPermissionDialog("We need storage", "OK", "Settings"));
        Host.idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void userSettingsAndLanguage() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // setUserSetting returns true; the value is readable both through the activity and through
        // the static Shadow.getUserSetting.
        assertTrue(Host.call(() -> a.setUserSetting("language", "fr")));
        assertEquals("fr", Host.call(() -> a.getUserSetting("language")));
        assertEquals("fr", Shadow.getUserSetting(a, "language"));
        // A null value removes the key.
        assertTrue(Host.call(() -> a.setUserSetting("language", null)));
        assertNull(Shadow.getUserSetting(a, "language"));
        Host.call(() -> a.setUserSetting("a", "1"));
        // A null key clears every setting, so "a", set just before, is gone.
        assertTrue(Host.call(() -> a.setUserSetting(null, null)));
        assertNull(Host.call(() -> a.getUserSetting("a")));

        // setLanguage changes the locale of the activity's resources.
        Host.run(() -> a.setLanguage("de"));
        assertEquals("de", Host.call(a::getLanguage));
        assertEquals("de", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Resets the JVM default locale to US so tests after this one do not inherit another
        // language.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void analyticsHitsAndTheLoginAccountId() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // Clears the log so the analytics hits below start at index 0.
        ShadowLog.clear();
        Host.run(() -> a.analyticScreen("Gallery"));
        // "link:fb" splits at the colon into action link and label fb.
        Host.run(() -> a.analyticEvent("share", "link:fb"));
        // With nothing before the colon, ":x" stays the whole action and no label is sent.
        Host.run(() -> a.analyticEvent("share", ":x"));
        Host.run(() -> a.analyticEvent("edit", "save", "hair"));
        // The fourth argument is the event value, sent as &ev.
        Host.run(() -> a.analyticEvent("edit", "save", "hair", 3));
        // A login account event with a JSON id sends no hit of its own. It sets the user id for
        // later hits and the user identifier logged under the crash tag.
        Host.run(() -> a.analyticEvent("login", "account", "{\"id\":\"u-17\"}"));
        Host.run(() -> a.analyticException("broken page", true));
        java.util.List<String> hits = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) hits.add(item.msg);
        assertTrue(hits.get(0).contains("&cd=Gallery") && hits.get(0).contains("&t=screenview"));
        assertTrue(hits.get(1).contains("&ea=link") && hits.get(1).contains("&ec=share") && hits.get(1).contains("&el=fb"));
        assertTrue(hits.get(2).contains("&ea=:x") && !hits.get(2).contains("&el="));
        assertTrue(hits.get(3).contains("&el=hair") && !hits.get(3).contains("&ev="));
        assertTrue(hits.get(4).contains("&ev=3"));
        // The account hit is not sent: it sets the user id of the hits after it.
        assertEquals(6, hits.size());
        // The exception hit carries the user id from the login event, the description, and exf=1
        // for fatal true.
        assertTrue(hits.get(5).contains("&uid=u-17") && hits.get(5).contains("&exd=broken page") && hits.get(5).contains("&exf=1"));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.msg.equals("User identifier u-17")));
    }

    @Test
    public void executeRunsAFunctionInEitherWebView() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // _execute wraps the function name and its argument text in a returning script on the main
        // web view: "getScore" with "1, 'a'" gives return getScore(1, 'a');.
        String id = host.init(() -> a._execute("getScore", "1, 'a'"));
        assertTrue(Host.waitFor(() -> Host.scripts(host.webView).stream().anyMatch(s -> s.contains("return getScore(1, 'a');"))));
        // Answers the last evaluateJavascript call with "42" on the web view's thread, as a script
        // engine reply.
        host.webView.post(() -> shadowOf(host.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("42"));
        // The result is passed on as raw script text, 42 without quotes.
        assertTrue(host.emitted(id, "complete", "42"));

        // _overlayExecute with null arguments runs return refresh(); on the overlay.
        Host.call(() -> a._overlayExecute("refresh", null));
        assertTrue(Host.waitFor(() -> Host.scripts(host.overlay).stream().anyMatch(s -> s.contains("return refresh();"))));
    }

    @Test
    public void overlayScreenshotIsLetterboxedWithTheWatermark() throws Exception {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // A solid red background makes the overlay's pixels known in the shot.
        host.overlay.setBackground(new android.graphics.drawable.ColorDrawable(Color.RED));
        Host.idle();
        // The overlay gets 100 by 200 bounds so there is an area to draw.
        size(host.overlay, 100, 200);
        // The scale is the smaller of 200/100 and 200/200, which is 1. The image stays 100 by 200
        // and is centered, with (200 - 100) / 2 = 50 transparent columns on each side and red from
        // column 50 through 149.
        String id = host.init(() -> a._writeOverlayScreenshot("shots/caption.png", 200, 200, false));
        assertTrue(host.emitted(id, "complete", "\"shots/caption.png\""));
        Bitmap shot = BitmapFactory.decodeFile(new File(a.getFilesDir(), "shots/caption.png").getAbsolutePath());
        assertEquals(200, shot.getWidth());
        // 100x200 into 200x200: bars of 50 on the left and right.
        assertEquals(0, Color.alpha(shot.getPixel(49, 100)));
        assertEquals(Color.RED, shot.getPixel(50, 100));
        assertEquals(Color.RED, shot.getPixel(149, 100));
        assertEquals(0, Color.alpha(shot.getPixel(150, 100)));

        // The same shot with the watermark flag set.
        String marked = host.init(() -> a._writeOverlayScreenshot("shots/marked.png", 200, 200, true));
        assertTrue(host.emitted(marked, "complete", "\"shots/marked.png\""));
        Bitmap withMark = BitmapFactory.decodeFile(new File(a.getFilesDir(), "shots/marked.png").getAbsolutePath());
        // The watermark (4:1) fills the width at the bottom.
        assertNotEquals(0, Color.alpha(withMark.getPixel(10, 190)));
        // Above the watermark, the middle of the left bar stays transparent.
        assertEquals(0, Color.alpha(withMark.getPixel(10, 100)));

        // getDirectorScreenshot gives no size: the overlay's own.
        String whole = host.init(() -> a._writeOverlayScreenshot("shots/whole.png", 0, 0, false));
        // Width and height 0 keep the overlay's own 100 by 200 size.
        assertTrue(host.emitted(whole, "complete", "\"shots/whole.png\""));
        assertEquals(200, BitmapFactory.decodeFile(new File(a.getFilesDir(), "shots/whole.png").getAbsolutePath()).getHeight());
    }

    @Test
    public void appAndDeviceInfo() {
        Host host = Host.start();
        ShadowActivity a = host.activity;
        // The network country and operator are set on Robolectric's telephony manager, which
        // getCountry and getOperator then report.
        TelephonyManager telephony = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("no");
        shadowOf(telephony).setNetworkOperatorName("Fjord");
        assertEquals("Android", Host.call(a::getPlatform));
        // getVersion returns a float; the version URL, built from platform, version and flavor, is
        // checked as a whole string below.
        assertEquals(0.48f, Host.call(a::getVersion), 0);
        assertEquals("http://content-beta.example/Shadow/Version.xml?p=Android&h=0.48&f=app", Host.call(a::getVersionUrl));
        assertEquals("app", Host.call(a::getBuildFlavor));
        assertEquals("release", Host.call(a::getBuildType));
        assertEquals("no", Host.call(a::getCountry));
        assertEquals("Fjord", Host.call(a::getOperator));
        // A static method; only a positive value is required.
        assertTrue(ShadowActivity.getUsedMemorySize() > 0);
        Host.run(() -> a.vibrate(120));
        // Robolectric's vibrator records the duration of the last vibrate call.
        assertEquals(120, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // exit finishes the activity.
        Host.run(a::exit);
        assertTrue(a.isFinishing());
    }

    /** Robolectric's web views take no size of their own: the view is given one, as on a device. */
    private static void size(View view, int width, int height) throws Exception {
        // A view's width is mRight - mLeft and its height is mBottom - mTop; with left and top at
        // 0, setting right and bottom gives exactly width by height.
        java.lang.reflect.Field right = View.class.getDeclaredField("mRight"), bottom = View.class.getDeclaredField("mBottom");
        // Both fields are private to View, so access is opened before writing them.
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(view, width);
        bottom.setInt(view, height);
    }

    private static void writePng(File file, int width, int height, int color) throws Exception {
        // A solid ARGB_8888 bitmap of the given size, filled with one color.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored. try-with-resources closes the
            // stream even when compress throws. The parent folder must already exist, or
            // FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
