/*
 * Drives the scan import screen under Robolectric against a stub server that acts as the app's
 * proxy, and checks what lands under the temporary content folder. Each test shares a zip through
 * a registered content URI with a SEND intent and builds the activity through setup. It then waits
 * for either the console text or the next started activity, and reads the files stored under
 * content/scans. The holdShare flag and the shared latch let a test stall the zip read, so it can
 * press buttons before or after the upload gets its scan id. The private scanId field, isScanFile
 * and appendQueryString are reached by reflection.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SonyScan3dActivityTest {
    /**
     * Smallest mesh the import accepts: three vertices, one texture coordinate, one normal, and a
     * face whose 1-based v/vt/vn indices all exist. Several tests compare uploaded files against
     * this text verbatim.
     */
    private static final String MESH = "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvn 0 0 1\nf 1/1/1 2/1/1 3/1/1\n";

    /**
     * A fresh folder per test, deleted afterwards, so each test starts with no scan folders and
     * uploaded() can demand exactly one.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubServer server;
    /**
     * The folder the stub server is started on; landmarksAreAppendedAndOldScansFlipped repoints it
     * when it swaps servers.
     */
    private File content;
    /**
     * Counted down once per test instance; until then every held read blocks on it, and afterwards
     * await returns at once.
     */
    private final CountDownLatch shared = new CountDownLatch(1);
    /**
     * Must be set before share: it is read on each chunk of the zip stream, and left false the
     * stream never waits.
     */
    private boolean holdShare;
    private ActivityController<SonyScan3dActivity> controller;

    @Before
    public void start() throws Exception {
        content = folder.newFolder("content");
        server = StubServer.start(0, content).useAsProxy();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Entries alternate name then text, so zip("a.obj", "v") has one entry. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name. Names go in unchanged, so one like
     * ../evil.obj reaches the activity as written.
     */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Closing the ZipOutputStream writes the central directory, so the bytes are taken only
        // after the try block.
        return bytes.toByteArray();
    }

    /** Shares the zip as the scanning app does and starts the import screen with that intent. */
    private SonyScan3dActivity share(byte[] zip, String name) {
        Uri uri = Uri.parse("content://com.sonymobile.scan3d.provider/scans/face-01");
        // The supplier makes a new stream over the same bytes for each open, so any reopen of the
        // URI starts from the beginning.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () ->
            new FilterInputStream(new ByteArrayInputStream(zip)) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        // Each bulk read waits here while holdShare is set, which keeps the import
                        // from getting past reading the share until the test counts down.
                        if (holdShare) shared.await();
                    } catch (InterruptedException e) {
                        // read may throw only IOException, so an interrupted wait is wrapped in
                        // one.
                        throw new IOException(e);
                    }
                    return super.read(b, off, len);
                }
            });
        Intent intent = new Intent(Intent.ACTION_SEND).setDataAndType(uri, "application/vnd.sony.scan3d");
        // With a null name EXTRA_TEXT is left out entirely, which is how the tests check that the
        // URI's last segment, face-01, names the upload.
        if (name != null) intent.putExtra(Intent.EXTRA_TEXT, name);
        // setup runs create, start, postCreate, resume and visible. The controller is kept so a
        // test can replay lifecycle steps on the same activity.
        controller = Robolectric.buildActivity(SonyScan3dActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Waits for the console, then requires the terms button to be gone, so every failure path
     * checked through this must hide it.
     */
    private static String console(SonyScan3dActivity activity) {
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.upload_console).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.tos_button).getVisibility());
        return ((TextView) activity.findViewById(R.id.upload_console)).getText().toString();
    }

    /**
     * Expected console text for a coded failure: the upload_error heading, a newline, then the
     * reason string.
     */
    private static String error(SonyScan3dActivity activity, int reason) {
        return activity.getString(R.string.upload_error) + "\n" + activity.getString(reason);
    }

    private static Intent opened(SonyScan3dActivity activity) {
        // Peeking inside the wait leaves the intent queued, so the get below still returns it.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Expects exactly one scan folder under content/scans and returns the named file in it,
     * whether or not that file exists. If no scans folder was made, listFiles gives null and the
     * length check throws NullPointerException.
     */
    private File uploaded(String name) {
        File[] scans = new File(content, "scans").listFiles();
        assertEquals(1, scans.length);
        return new File(scans[0], name);
    }

    /**
     * The field stays null until the upload has its id, which the second test polls for and the
     * editor URI embeds.
     */
    private static String scanId(SonyScan3dActivity activity) throws Exception {
        Field field = SonyScan3dActivity.class.getDeclaredField("scanId");
        field.setAccessible(true);
        return (String) field.get(activity);
    }

    @Test
    public void termsAcceptedBeforeTheScanIdOpenTheEditorWhenItArrives() throws Exception {
        holdShare = true;
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH, "mesh.mtl", "newmtl skin", "Tex.JPG", "jpeg"), "  Kim  ");
        View accept = activity.findViewById(R.id.tos_button);
        // The click listener is attached later than setup returns, so wait for it before clicking.
        assertTrue(Host.waitFor(accept::hasOnClickListeners));
        accept.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting_progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tos_link).getVisibility());
        shared.countDown();

        Intent editor = opened(activity);
        // ShadowActivity is the app's own class in this package, not Robolectric's, since only
        // shadowOf is imported from Robolectric.
        assertEquals(ShadowActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, editor.getAction());
        assertEquals("/create/" + scanId(activity) + "?name=Kim", editor.getDataString());
        assertTrue(activity.isFinishing());
        // Upper-case .JPG and the mtl file are uploaded as they are named.
        assertTrue(uploaded("Tex.JPG").isFile());
        assertTrue(uploaded("mesh.mtl").isFile());
        assertEquals("Kim", new String(Files.readAllBytes(uploaded("name.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void termsAcceptedAfterTheScanIdOpenTheEditorAndTheMeshIsChecked() throws Exception {
        // Only mesh.obj should be uploaded: notes.txt and metadata.xml are not scan files, and
        // ../evil.obj points outside the scan.
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH, "notes.txt", "skip", "../evil.obj", "v 9 9 9", "metadata.xml", "<m/>"), null);
        assertTrue(Host.waitFor(() -> {
            try {
                return scanId(activity) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        // Back is swallowed from the upload on.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.tos_button).performClick();
        // Without a name from the scanning app the upload is named after the URI; the editor gets none.
        assertEquals("/create/" + scanId(activity), opened(activity).getDataString());
        assertEquals("face-01", new String(Files.readAllBytes(uploaded("name.txt").toPath()), StandardCharsets.UTF_8));

        String mesh = new String(Files.readAllBytes(uploaded("mesh.obj").toPath()), StandardCharsets.UTF_8);
        // Two header lines are prepended to the shared mesh text, and the rest is byte for byte
        // the same.
        assertEquals("#Created by Sphinx\n#Updated by Shadow 0.48-app\n" + MESH, mesh);
        // One file besides name.txt means mesh.obj alone was stored, so neither the path-escaping
        // entry nor the non-scan files were uploaded.
        assertEquals(1, new File(content, "scans").listFiles()[0].list().length - 1);
        assertFalse(uploaded("notes.txt").exists());
        assertFalse(uploaded("metadata.xml").exists());
    }

    @Test
    public void landmarksAreAppendedAndOldScansFlipped() throws Exception {
        // item1 has no v2 and note is not an item, so neither gives a landmark. The number written
        // after the tag is the item's own index, so item2 stays 2 even though only two landmarks
        // are written.
        String metadata = "<metadata><face_points_all><item0 v0=\"0.1\" v1=\"-0.25\" v2=\"1.5\"/><item1 v0=\"1\" v1=\"2\"/><note/>"
            + "<item2 v0=\"3\" v1=\"4\" v2=\"-5\"/></face_points_all></metadata>";
        SonyScan3dActivity activity = share(zip("metadata.xml", metadata, "mesh.obj", "# CoordSystemRUF: [+X,+Y,-Z]\n" + MESH), "Old");
        activity.findViewById(R.id.tos_button).performClick();
        opened(activity);
        String mesh = new String(Files.readAllBytes(uploaded("mesh.obj").toPath()), StandardCharsets.UTF_8);
        // The -Z header marks an old scan: an Old Scan line is added and y and z are negated. For
        // example, item0 (0.1, -0.25, 1.5) becomes 0.1 0.25 -1.5, and item2 (3, 4, -5) becomes 3
        // -4 5.
        assertTrue(mesh.endsWith(MESH + "# Old Scan detected! \n##dlib_face_landmark 0 0.1 0.25 -1.5\n##dlib_face_landmark 2 3 -4 5\n"));

        // A second server on a fresh folder, so uploaded() again finds a single scan folder for
        // the second share.
        server.stop();
        server = StubServer.start(0, folder.newFolder("new")).useAsProxy();
        content = new File(folder.getRoot(), "new");
        SonyScan3dActivity current = share(zip("metadata.xml", metadata, "mesh.obj", "# CoordSystemRUF: [+X,+Y,+Z]\n" + MESH), "New");
        current.findViewById(R.id.tos_button).performClick();
        opened(current);
        String newMesh = new String(Files.readAllBytes(uploaded("mesh.obj").toPath()), StandardCharsets.UTF_8);
        // With +Z the values keep the signs given, and no Old Scan line comes between the mesh and
        // the landmarks.
        assertTrue(newMesh.endsWith(MESH + "##dlib_face_landmark 0 0.1 -0.25 1.5\n##dlib_face_landmark 2 3 4 -5\n"));
    }

    @Test
    public void termsLinkOpensTheTerms() throws Exception {
        holdShare = true;
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH), "x");
        View link = activity.findViewById(R.id.tos_link);
        assertTrue(Host.waitFor(link::hasOnClickListeners));
        link.performClick();
        // No wait is needed: the terms intent is started during the click itself.
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(activity.getString(R.string.tos_url), terms.getDataString());
    }

    @Test
    public void backFromTheTermsBeforeAcceptingTheImportRunsOnce() throws Exception {
        holdShare = true;
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH), "x");
        View accept = activity.findViewById(R.id.tos_button);
        assertTrue(Host.waitFor(accept::hasOnClickListeners));
        // Stop and restart, as when coming back from the terms page, must keep the same view and
        // start no second import. One scan folder after release proves a single upload.
        controller.pause().stop().restart().start().resume();
        assertSame(accept, activity.findViewById(R.id.tos_button));
        shared.countDown();
        accept.performClick();
        opened(activity);
        assertEquals(1, new File(content, "scans").listFiles().length);
    }

    @Test
    public void waitTextNamesTheScanningApp() throws Exception {
        holdShare = true;
        // With no scanning package installed, the text names 3D Creator. Once the package is
        // installed with its own label, that label is used instead.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.upload_wait), "3D Creator"),
            ((TextView) share(zip("mesh.obj", MESH), "x").findViewById(R.id.waiting_text)).getText().toString());
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.sonymobile.scan3d";
        scanner.applicationInfo = new ApplicationInfo();
        scanner.applicationInfo.packageName = scanner.packageName;
        scanner.applicationInfo.nonLocalizedLabel = "Scanner X";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.upload_wait), "Scanner X"),
            ((TextView) share(zip("mesh.obj", MESH), "x").findViewById(R.id.waiting_text)).getText().toString());
    }

    @Test
    public void offline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network the console shows upload_offline alone, without the error
        // heading.
        shadowOf(cm).setActiveNetworkInfo(null);
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH), "x");
        assertEquals(activity.getString(R.string.upload_offline), console(activity));
    }

    @Test
    public void noScanFile() throws Exception {
        // No obj, mtl or jpg entry in the zip gives E_NOSCANFILE.
        SonyScan3dActivity activity = share(zip("readme.txt", "hello"), "x");
        assertEquals(error(activity, R.string.upload_scan_error_E_NOSCANFILE), console(activity));
    }

    @Test
    public void invalidScan() throws Exception {
        // The face refers to vertex 2 while only one vertex exists.
        SonyScan3dActivity activity = share(zip("mesh.obj", "v 0 0 0\nf 2/1/1\n"), "x");
        assertEquals(error(activity, R.string.upload_scan_error_E_INVALIDSCAN), console(activity));
    }

    @Test
    public void noEndpoint() throws Exception {
        // With the server already down when the share arrives, the failure is E_NOENDPOINT.
        server.stop();
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH), "x");
        assertEquals(error(activity, R.string.upload_scan_error_E_NOENDPOINT), console(activity));
    }

    @Test
    public void noConnection() throws Exception {
        // A Version.xml whose Android api points at a host that is not served moves the failure
        // past the endpoint lookup, to E_NOCONNECTION.
        Files.write(new File(content, "Version.xml").toPath(),
            "<Version version=\"1\" content=\"http://content.example/content/\"><Android api=\"http://api.example/closed\"/></Version>".getBytes(StandardCharsets.UTF_8));
        SonyScan3dActivity activity = share(zip("mesh.obj", MESH), "x");
        assertEquals(error(activity, R.string.upload_scan_error_E_NOCONNECTION), console(activity));
    }

    @Test
    public void serverError() throws Exception {
        // A jpg alone, with no mesh, ends in E_SERVERERROR. After a failure Back does close the
        // screen, unlike during an upload.
        SonyScan3dActivity activity = share(zip("skin.jpg", "jpeg only"), "x");
        assertEquals(error(activity, R.string.upload_scan_error_E_SERVERERROR), console(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyOtherFailureShowsTheGenericText() throws Exception {
        // An unparsable face fits none of the coded reasons, so only the generic text shows, with
        // no error heading.
        SonyScan3dActivity activity = share(zip("mesh.obj", "f a b c\n"), "x");
        assertEquals(activity.getString(R.string.upload_error_generic), console(activity));
    }

    @Test
    public void anotherActionLeavesTheScreenAsLoaded() {
        // A VIEW intent, or a SEND of another type, leaves the terms button visible with no
        // listener and the console hidden. Host.idle runs pending work first, so a late listener
        // would be caught.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://x/y"), "application/vnd.sony.scan3d");
        SonyScan3dActivity activity = Robolectric.buildActivity(SonyScan3dActivity.class, view).setup().get();
        Host.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tos_button).getVisibility());
        assertFalse(activity.findViewById(R.id.tos_button).hasOnClickListeners());
        assertEquals(View.GONE, activity.findViewById(R.id.upload_console).getVisibility());
        Intent other = new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse("content://x/y"), "image/png");
        SonyScan3dActivity image = Robolectric.buildActivity(SonyScan3dActivity.class, other).setup().get();
        assertFalse(image.findViewById(R.id.tos_button).hasOnClickListeners());
    }

    @Test
    public void scanFileExtensionsAndQueryStrings() throws Exception {
        Method isScanFile = SonyScan3dActivity.class.getDeclaredMethod("isScanFile", String.class);
        isScanFile.setAccessible(true);
        for (String accepted : new String[] {"mesh.obj", "a.mtl", "Tex.JPG", "b.jpeg"}) assertTrue(accepted, (Boolean) isScanFile.invoke(null, accepted));
        // isScanFile is static and accepts obj, mtl, jpg and jpeg in any case. It refuses a name
        // with a second dot, a bare extension, png and xml.
        for (String refused : new String[] {"mesh.v2.obj", "obj", "a.png", "metadata.xml"}) assertFalse(refused, (Boolean) isScanFile.invoke(null, refused));

        Method append = SonyScan3dActivity.class.getDeclaredMethod("appendQueryString", String.class, String.class, String.class);
        append.setAccessible(true);
        // The activity is built without setup, since appendQueryString only needs an instance.
        SonyScan3dActivity activity = Robolectric.buildActivity(SonyScan3dActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // A space encodes as +, é as its two UTF-8 bytes, and an existing query gets & instead of
        // ?.
        assertEquals("/create/42?name=My+scan", append.invoke(activity, "/create/42", "name", "My scan"));
        assertEquals("/create/42?a=1&name=%C3%A9", append.invoke(activity, "/create/42?a=1", "name", "é"));
    }
}
