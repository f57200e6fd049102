/*
 * Drives the scheduled background job under Robolectric and checks what it leaves behind: copied
 * content, local broadcasts, notifications, stored settings and unpacked archives. Each test
 * serves files from a temporary folder through a StubServer set up as proxy, and records every
 * matching local broadcast in one list. The serve helpers move a shared clock forward, so each
 * served file dates later than the one before; the job's checks for newer content depend on that
 * order. runJob starts the job directly and waits until it reports finished, so each test can
 * assert on files, broadcasts and notifications afterwards.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import co.selvevik.XmlElement;
import co.selvevik.android.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lol.shadow.avatars.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * The fr entry names en as its default, so French lookups fall back to English keys. de names
     * no default, so keys missing from the German file stay missing.
     */
    private static final String LANGUAGES = "<Languages><Language name=\"en\" source=\"lang/en.json\"/>"
        + "<Language name=\"fr\" source=\"lang/fr.json\" default=\"en\"/><Language name=\"de\" source=\"lang/de.json\"/></Languages>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    private File content;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the intent's action, a space, then its data string. UPDATE_CONTENT carries no
     * data, so it is recorded as "... null".
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Starts an hour in the past. Each serve adds a minute, so served files are dated before now
     * but always strictly later than the previous one.
     */
    private long time = System.currentTimeMillis() - 3600000;

    @Before
    public void start() throws Exception {
        // Port 0 lets the stub pick a free port. As proxy, it answers the job's content requests
        // from this folder.
        content = folder.newFolder("content");
        server = StubServer.start(0, content).useAsProxy();
        // One receiver is registered for both filters, so update and open-URI broadcasts land in
        // the same list in arrival order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getDataString());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("shadow.intent.action.UPDATE_CONTENT"));
        // An IntentFilter with no data scheme matches only intents without data, so the http
        // scheme is needed for OPEN_URI intents that carry a URI.
        IntentFilter uris = new IntentFilter("shadow.intent.action.OPEN_URI");
        uris.addDataScheme("http");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, uris);
        // Only the English file holds n2 and the nested system.title key. The French and German
        // files hold just hello, which lets tests see both the fallback and the missing cases.
        serve("lang/en.json", "{\"content\":{\"notification\":{\"hello\":\"Hello!\",\"n2\":\"Second\",\"system\":{\"title\":\"News\"}}}}");
        serve("lang/fr.json", "{\"content\":{\"notification\":{\"hello\":\"Bonjour !\"}}}");
        serve("lang/de.json", "{\"content\":{\"notification\":{\"hello\":\"Hallo!\"}}}");
        // With no stored language the translator goes by the default locale (see the translator
        // test), so every test starts from English.
        Locale.setDefault(Locale.ENGLISH);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Content on the server, each version a minute newer than the one before. */
    private void serve(String path, String text) throws Exception {
        serve(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The modified time is set after writing, because the write itself would stamp the file with
     * the current time. Example: the three language files take start+1, +2 and +3 minutes, and the
     * first Content.xml takes +4.
     */
    private void serve(String path, byte[] data) throws Exception {
        File file = new File(content, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(time += 60000);
    }

    /**
     * Every content document carries the same language list, which the job and the Translator
     * read.
     */
    private static String contentXml(String notifications, String archives) {
        return "<Content>" + LANGUAGES + "<Notifications>" + notifications + "</Notifications><Archives>" + archives + "</Archives></Content>";
    }

    /**
     * The job checks the active network type; mobile and wifi decide whether archives are fetched.
     */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }

    /** Runs the job as the scheduler does and waits for it to finish. */
    private BackgroundService runJob() {
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // No JobParameters are passed. A true result means the work goes on in the background
        // until the job is marked finished.
        assertTrue(service.onStartJob(null));
        assertTrue(Host.waitFor(() -> shadowOf(service).getIsJobFinished()));
        // A job that failed and asked to be rescheduled fails the test here.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        return service;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String files(String path) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void scheduleRegistersAPeriodicPersistedUnmeteredJob() {
        BackgroundService.schedule(app);
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        // The same id is expected at the end of the receiver test.
        assertEquals(1001, job.getId());
        assertEquals(BackgroundService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // Six hours in milliseconds.
        assertEquals(6 * 3600000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
    }

    @Test
    public void firstUpdateCopiesBroadcastsAndNotifies() throws Exception {
        // Notifications are listed newest first. n1 carries a role, so it is left out. n3's text
        // comes from its title key hello, and n2 has no title, so its text comes from
        // content.notification.n2.
        String xml = contentXml("<Notification name=\"n3\" icon=\"i\" title=\"hello\"/><Notification name=\"n2\" icon=\"i\"/>"
            + "<Notification name=\"n1\" icon=\"i\" roles=\"admin\"/>", "");
        serve("Content.xml", xml);
        runJob();
        assertEquals(xml, files("Content.xml"));
        // Local broadcasts arrive asynchronously, hence the wait.
        assertTrue(Host.waitFor(() -> broadcasts.contains("shadow.intent.action.UPDATE_CONTENT null")));
        Notification notification = notifications().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle());
        // The texts of all shown notifications are joined with newlines under one title, taken
        // from content.notification.system.title.
        assertEquals("Hello!\nSecond", shadowOf(notification).getContentText());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("new_content_notifications"));
        // The newest notification's name is stored, so the next run can tell which ones were
        // already shown.
        assertEquals("n3", Shadow.getUserSetting(BackgroundService.class, app, "lastNotification"));
    }

    @Test
    public void unchangedContentIsNotModifiedAndChangedContentUpdates() throws Exception {
        serve("packs/hair.zip", zip("hair/style.txt", "curly"));
        serve("Content.xml", contentXml("<Notification name=\"n1\" icon=\"i\" title=\"hello\"/>", "<Archive name=\"hair\" source=\"packs/hair.zip\" version=\"1\"/>"));
        network(ConnectivityManager.TYPE_MOBILE);
        runJob();
        // Only the first run's side effects are wanted; they are cleared so the next run starts
        // from nothing.
        Host.waitFor(() -> !broadcasts.isEmpty());
        broadcasts.clear();
        app.getSystemService(NotificationManager.class).cancelAll();

        // Unchanged, asked in another locale: not modified, and the job goes on to the archives.
        Locale.setDefault(Locale.FRENCH);
        network(ConnectivityManager.TYPE_WIFI);
        runJob();
        Host.idle();
        assertTrue(broadcasts.isEmpty());
        assertTrue(notifications().isEmpty());
        // The archive was skipped on mobile and is installed now on wifi, even though the content
        // itself was not modified.
        assertEquals("curly", files("hair/style.txt"));

        // Newer content in a language without the system title: the default title, and only the new notification.
        Shadow.setUserSetting(app, "language", "de");
        // Dating the local copy at the last served time makes the Content.xml served next strictly
        // newer.
        new File(app.getFilesDir(), "Content.xml").setLastModified(time);
        // n1 was shown before, so only n2 and n9 are new. n2's title key "other" has no text in
        // any language file, and the expected text shows that it adds nothing.
        serve("Content.xml", contentXml("<Notification name=\"n2\" icon=\"i\" title=\"other\"/><Notification name=\"n9\" icon=\"i\" title=\"hello\"/>"
            + "<Notification name=\"n1\" icon=\"i\" title=\"hello\"/>", ""));
        runJob();
        assertTrue(Host.waitFor(() -> !broadcasts.isEmpty()));
        Notification notification = notifications().get(0);
        // German has no system title and no default chain, so the built-in title is used.
        assertEquals("New content available!", shadowOf(notification).getContentTitle());
        assertEquals("Hallo!", shadowOf(notification).getContentText());
    }

    @Test
    public void theSameNotificationsDoNotShowTwiceAndOlderContentIsRefused() throws Exception {
        // Pretends n5 was already shown, so content whose newest notification is n5 shows nothing.
        Shadow.setUserSetting(BackgroundService.class, app, "lastNotification", "n5");
        serve("Content.xml", contentXml("<Notification name=\"n5\" icon=\"i\" title=\"hello\"/>", ""));
        runJob();
        assertTrue(Host.waitFor(() -> !broadcasts.isEmpty()));
        assertTrue(notifications().isEmpty());

        // Newer content on the server whose newest notification is older than the ones held here.
        File local = new File(app.getFilesDir(), "Content.xml");
        // The local copy lists n7 and n6, both later than the server's only notification, n6. The
        // newer server file must still show nothing.
        Files.write(local.toPath(), contentXml("<Notification name=\"n7\" icon=\"i\"/><Notification name=\"n6\" icon=\"i\"/>", "").getBytes());
        local.setLastModified(time);
        broadcasts.clear();
        serve("Content.xml", contentXml("<Notification name=\"n6\" icon=\"i\" title=\"hello\"/>", ""));
        runJob();
        assertTrue(Host.waitFor(() -> !broadcasts.isEmpty()));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void translatorFollowsTheLanguageChainAndNestedKeys() throws Exception {
        FileSystem fs = new FileSystem(app, null);
        XmlElement xml = XmlElement.fromString(contentXml("", ""));
        // Base against which the language sources in the document are resolved.
        String base = "http://content.example/content/";
        Shadow.setUserSetting(app, "language", "fr");
        BackgroundService.Translator french = new BackgroundService.Translator(app, fs, xml, base);
        assertEquals("Bonjour !", french.translate("content.notification.hello"));
        assertEquals("Second", french.translate("content.notification.n2"));
        // A nested key missing from French is found through the default="en" chain.
        assertEquals("News", french.translate("content.notification.system.title"));
        // This key names an object, not a string, so no text comes back.
        assertNull(french.translate("content.notification"));

        Shadow.setUserSetting(app, "language", null);
        Locale.setDefault(Locale.ITALIAN);
        // No language is stored and Italian is not listed, so the lookup yields null.
        assertNull(new BackgroundService.Translator(app, fs, xml, base).translate("content.notification.hello"));
        Locale.setDefault(Locale.ENGLISH);
        assertEquals("Hello!", new BackgroundService.Translator(app, fs, xml, base).translate("content.notification.hello"));
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the end of the archive, so toByteArray runs only after the try
        // block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void archivesInstallOncePerVersionOnUnmeteredNetworksOnly() throws Exception {
        serve("packs/hair.zip", zip("hair/style.txt", "curly"));
        serve("packs/eyes.zip", zip("eyes/colour.txt", "green"));
        // "bad" points outside the served folder and must not stop the two valid archives. The
        // versions are plain strings, "2" and "1.5".
        String archives = "<Archive name=\"bad\" source=\"../outside.zip\" version=\"1\"/><Archive name=\"hair\" source=\"packs/hair.zip\" version=\"2\"/>"
            + "<Archive name=\"eyes\" source=\"packs/eyes.zip\" version=\"1.5\"/>";
        serve("Content.xml", contentXml("", archives));
        network(ConnectivityManager.TYPE_MOBILE);
        runJob();
        // On a mobile network the job installs no archives.
        assertFalse(new File(app.getFilesDir(), "hair").exists());

        network(ConnectivityManager.TYPE_WIFI);
        runJob();
        assertEquals("curly", files("hair/style.txt"));
        assertEquals("green", files("eyes/colour.txt"));
        // The installed version is kept in a ".ver" file beside the source path, and the
        // downloaded zip itself is removed after extraction.
        assertEquals("2", files("packs/hair.zip.ver"));
        assertFalse(new File(app.getFilesDir(), "packs/hair.zip").exists());

        // Installed already: not downloaded again.
        new File(app.getFilesDir(), "hair/style.txt").delete();
        runJob();
        assertFalse(new File(app.getFilesDir(), "hair/style.txt").exists());
    }

    @Test
    public void backgroundReceiverSchedulesOnAnyBroadcast() {
        // Sent through the system, so the manifest receiver gets it; the next call invokes the
        // receiver directly with an unrelated action.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(1001, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        app.getSystemService(JobScheduler.class).cancelAll();
        new BackgroundReceiver().onReceive(app, new Intent("android.net.wifi.STATE_CHANGE"));
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test
    public void installReferrerOpensItsUri() {
        // The field is static, so it is reset to keep values from earlier tests out.
        Receiver.referrerString = null;
        // Limiting the intent to this package makes it reach only the app's own receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", "http://shadow.example/gift/9"));
        Host.idle();
        assertEquals("http://shadow.example/gift/9", Receiver.referrerString);
        assertTrue(Host.waitFor(() -> broadcasts.contains("shadow.intent.action.OPEN_URI http://shadow.example/gift/9")));

        broadcasts.clear();
        // An empty referrer opens no URI.
        new Receiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", ""));
        Host.idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void availableAndTitleRules() {
        XmlElement list = XmlElement.fromString("<N><Notification name=\"A\" icon=\"i\"/><Notification name=\"B\"/>"
            + "<Notification name=\"C\" icon=\"i\" active=\"FALSE\"/><Notification name=\"D\" icon=\"i\" roles=\"x\"/>"
            + "<Notification name=\"E\" icon=\"i\"><Package/></Notification><Notification name=\"F\" icon=\"i\" randomizable=\"False\"/>"
            + "<Notification name=\"G\" icon=\"i\" preventRandom=\"TRUE\" title=\"content.custom.key\"/></N>");
        StringBuilder available = new StringBuilder(), random = new StringBuilder();
        // getNextTwin moves to the next sibling with the same element name, so the loop visits A
        // to G in order.
        for (XmlElement n = list.getFirstChild("Notification"); n.exists(); n = n.getNextTwin()) {
            if (Shadow.available(n, false).exists()) available.append(n.getAttribute("name"));
            if (Shadow.available(n, true).exists()) random.append(n.getAttribute("name"));
        }
        // B has no icon, C is inactive (matched case-insensitively), D has roles and E has a
        // Package child. F and G stay available, but both are refused for random picks, as
        // randomizable False and preventRandom TRUE.
        assertEquals("AFG", available.toString());
        assertEquals("A", random.toString());

        XmlElement first = list.getFirstChild(null);
        assertEquals("content.notification.a", Shadow.getTitle(first));
        // getNextSibling from A reaches B, then five twins lead to G. G's title is already a full
        // key, so it is kept as is.
        assertEquals("content.custom.key", Shadow.getTitle(first.getNextSibling("Notification").getNextTwin().getNextTwin().getNextTwin().getNextTwin().getNextTwin()));
        // A bare title word is placed under content.notification.
        assertEquals("content.notification.hi", Shadow.getTitle(XmlElement.fromString("<Notification name=\"x\" title=\"hi\"/>")));
    }

    @Test
    public void xmlElementChaining() {
        // The comment node is skipped, so the first child found is Item.
        XmlElement root = XmlElement.fromString("<Root><!-- c --><Item k=\"V\">t</Item><Other/><Item k=\"w\"/></Root>");
        XmlElement item = root.getFirstChild("Item");
        assertEquals("V", item.getAttribute("k"));
        assertEquals("w", item.getNextTwin().getAttribute("k"));
        assertFalse(item.getNextTwin().getNextTwin().exists());
        assertEquals("Other", item.getNextSibling(null).localName());
        assertSame(root.localName(), item.getParent().localName());
        assertFalse(root.getParent().exists());
        assertTrue(item.withAttribute("k").exists());
        // The two-argument form compares case-sensitively, so "V" does not match "v". Passing true
        // compares ignoring case.
        assertFalse(item.withAttribute("k", "v").exists());
        assertTrue(item.withAttribute("k", "v", true).exists());
        assertFalse(item.notWithAttribute("k").exists());
        // With false the comparison is case-sensitive, so "V" differs from "v" and the element
        // passes.
        assertTrue(item.notWithAttribute("k", "v", false).exists());
        assertFalse(item.notWithAttribute("k", "v", true).exists());
        assertTrue(item.notWithAttribute("missing").exists());
        assertTrue(item.named("Item").exists());
        assertFalse(item.named("Other").exists());
        assertTrue(item.equals(XmlElement.fromString("<Item k=\"V\">t</Item>")));
        assertFalse(item.equals(item.getNextTwin()));
        // A child that is not found is equal to the shared null element.
        assertTrue(XmlElement.nullElement.equals(root.getFirstChild("None")));
        // Malformed or null input gives a non-existent element. Calls chained on it stay
        // non-existent, and its attributes are null.
        assertFalse(XmlElement.fromString("<broken").exists());
        assertFalse(XmlElement.fromString(null).getFirstChild("x").withAttribute("y").exists());
        assertNull(XmlElement.nullElement.getAttribute("x"));
    }
}
