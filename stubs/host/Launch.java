/*
 * The host's part, with Robolectric standing in for Android: starts the stub server as the app's
 * HTTP proxy, then ShadowActivity (or, with -Dscan=<zip>, SonyScan3dActivity with the SEND intent
 * that the scanning app sends), does what the WebView would (page started and finished, the
 * page's onJavaInitialized), and prints what the screen holds and the log.
 * Run: mvn -q test -Dtest=Launch [-Dscan=path/to/scan.zip] (see README).
 */
package lol.shadow.avatars;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import lol.shadow.avatars.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        File content = System.getProperty("content") != null ? new File(System.getProperty("content"))
            : Files.createTempDirectory("shadow-content").toFile();
        StubServer server = StubServer.start(0, content).useAsProxy();
        System.out.println("Stub server on 127.0.0.1:" + server.port() + " (the app's HTTP proxy), content " + content);
        try {
            String scan = System.getProperty("scan");
            Intent start = scan != null && !scan.isEmpty() ? importScan(new File(scan)) : null;
            if (scan == null || start != null) showMain(start);
        } finally {
            System.out.println("\n== Log ==");
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            server.stop();
        }
    }

    /** Shares the zip as the scanning app does; returns the intent the screen starts, if any. */
    private Intent importScan(File zip) throws Exception {
        Uri uri = Uri.parse("content://com.sonymobile.scan3d.provider/scans/" + zip.getName());
        // Robolectric's content resolver has no provider behind this URI, so openInputStream
        // returns the zip stream registered here; Android would ask the provider that owns the
        // authority.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(zip));
        Intent send = new Intent(Intent.ACTION_SEND).setDataAndType(uri, "application/vnd.sony.scan3d")
            .putExtra(Intent.EXTRA_TEXT, zip.getName().replaceFirst("\\.zip$", ""));
        SonyScan3dActivity activity = Robolectric.buildActivity(SonyScan3dActivity.class, send).setup().get();
        View accept = activity.findViewById(R.id.tos_button);
        Intent next = null;
        for (int i = 0; i < 600 && next == null; ++i) {
            // Robolectric keeps tasks posted to the main looper waiting until it is idled, so each
            // round idles it before reading the screen.
            shadowOf(Looper.getMainLooper()).idle();
            if (accept.getVisibility() == View.VISIBLE && accept.hasOnClickListeners()) accept.performClick();
            if (activity.findViewById(R.id.upload_console).getVisibility() == View.VISIBLE) break;
            // Under Robolectric, startActivity launches nothing and only records the intent; this
            // call takes out the oldest recorded one, or null.
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        System.out.println("\n== Scan import screen ==");
        for (int id : new int[] {R.id.tos_button, R.id.tos_link, R.id.waiting_text, R.id.upload_console}) {
            TextView view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + visibility(view) + " \"" + view.getText() + "\"");
        }
        System.out.println("Started: " + next);
        return next;
    }

    private void showMain(Intent intent) {
        ShadowActivity activity = (intent != null ? Robolectric.buildActivity(ShadowActivity.class, intent)
            : Robolectric.buildActivity(ShadowActivity.class)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        String url = web.getLastLoadedUrl();
        // Robolectric's WebView loads no page and calls none of its WebViewClient callbacks,
        // unlike Android's, so start and finish are delivered here by hand.
        web.getWebViewClient().onPageStarted(webView, url, null);
        web.getWebViewClient().onPageFinished(webView, url);
        // Index.html's window.onJavaInitialized, as the page runs it: splash hidden, toolbar and page shown.
        activity.setUIGroupState(0, (3 << 2) | (3 << 4), 3 | (3 << 2) | (3 << 4));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("\n== Main screen ==");
        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Toolbar: " + (bar.isShowing() ? "shown" : "hidden") + ", "
            + ((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0 ? "title \"" + bar.getTitle() + "\"" : "logo"));
        for (int id : new int[] {R.id.splash_frame, R.id.webView, R.id.glView, R.id.overlayWebview})
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + visibility(activity.findViewById(id)));
        System.out.println("Splash text: \"" + ((TextView) activity.findViewById(R.id.splash_text)).getText() + "\"");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        System.out.println("Drawer: " + (drawer.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED ? "unlocked" : "locked"));
        System.out.println("Web view: " + url);
        for (String name : new String[] {"host", "fileSystem", "glWidget", "uffLoader", "Java"})
            System.out.println("  window." + name + " = " + web.getJavascriptInterface(name).getClass().getName());
        String script = web.getLastEvaluatedJavascript();
        System.out.println("  last script: " + (script.length() > 200 ? script.substring(0, 200) + "…" : script));
        System.out.println("Required page: " + activity.getRequiredPage() + ", name " + activity.getRequiredParam("name"));
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
