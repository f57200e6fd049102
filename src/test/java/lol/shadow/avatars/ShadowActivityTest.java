package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import co.selvevik.android.FileSystem;
import co.selvevik.android.Javascript;
import co.selvevik.shadow.ShadowRenderer;
import co.selvevik.shadow.UffLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShadowActivityTest {

    @Test
    public void startShowsTheScreenRegistersTheBridgesAndSchedulesTheJob() {
        ActivityController<ShadowActivity> controller = Robolectric.buildActivity(ShadowActivity.class).setup();
        ShadowActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.glView) instanceof GLSurfaceView);
        assertTrue(activity.findViewById(R.id.overlayWebview) instanceof OverlayWebView);
        assertNotNull(activity.getSupportActionBar());

        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertSame(activity, web.getJavascriptInterface("host"));
        assertTrue(web.getJavascriptInterface("fileSystem") instanceof FileSystem);
        assertTrue(web.getJavascriptInterface("glWidget") instanceof ShadowRenderer);
        assertTrue(web.getJavascriptInterface("uffLoader") instanceof UffLoader);
        assertTrue(web.getJavascriptInterface("Java") instanceof Javascript);
        assertEquals("file:///android_asset/Index.html", web.getLastLoadedUrl());

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1001, scheduler.getAllPendingJobs().get(0).getId());
    }
}
