/*
 * Exercises the file system object that the page reaches from JavaScript: path checks, reading and
 * writing, listing, downloads, uploads, extraction, GIF handling and URIs. Host.start builds an
 * activity whose WebView shadow records its JavaScript interfaces, and the object registered as
 * "fileSystem" is taken from there. Plain calls run through Host.call. Background work started
 * through host.init returns an id, and host.emitted waits for a named signal with the given
 * payload start for that id. A StubServer set up as proxy serves a temporary content folder and
 * answers the api requests.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import co.selvevik.android.FileSystem;
import co.selvevik.android.Javascript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import lol.shadow.avatars.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The recording WebView shadow keeps the interfaces added to the WebView, so
 * getJavascriptInterface can return them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class})
public class FileSystemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private File content;
    private Host host;
    private FileSystem fs;

    @Before
    public void start() throws Exception {
        content = folder.newFolder("content");
        server = StubServer.start(0, content).useAsProxy();
        host = Host.start();
        fs = (FileSystem) shadowOf(host.webView).getJavascriptInterface("fileSystem");
    }

    @After
    public void stop() {
        server.stop();
    }

    // Writes into the app's files directory, creating parent folders, to set up local state.
    private File file(String path, String text) throws Exception {
        File file = new File(host.activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // Writes into the served folder, so the file can be fetched through the stub server.
    private File served(String path, byte[] data) throws Exception {
        File file = new File(content, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(host.activity.getFilesDir(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void filesAndFoldersAndPathsOutsideAreRefused() throws Exception {
        file("a/b.txt", "x");
        assertTrue(Host.call(() -> fs.isFile("a/b.txt")));
        assertFalse(Host.call(() -> fs.isFile("a")));
        assertTrue(Host.call(() -> fs.isDir("a")));
        // An empty path names the files directory itself, which is not a file.
        assertFalse(Host.call(() -> fs.isFile("")));
        // A path leaving the files directory gives false here, while resolve below throws for the
        // same kind of path.
        assertFalse(Host.call(() -> fs.isFile("../shared_prefs")));
        assertFalse(Host.call(() -> fs.isDir("../")));
        try {
            fs.resolve("../../etc/passwd");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(Host.call(() -> fs.deleteFile("a/b.txt")));
        assertFalse(Host.call(() -> fs.deleteFile("a/b.txt")));
        file("c/d/e.txt", "x");
        // Deletes the folder along with its nested contents.
        assertTrue(Host.call(() -> fs.deleteDir("c")));
        assertFalse(new File(host.activity.getFilesDir(), "c").exists());
        assertFalse(Host.call(() -> fs.deleteDir("..")));
    }

    @Test
    public void moveFileOverwritesOnlyWhenAsked() throws Exception {
        file("from.txt", "new");
        file("to/there.txt", "old");
        // Without overwrite an existing target is kept and the call returns false.
        assertFalse(Host.call(() -> fs.moveFile("from.txt", "to/there.txt", false)));
        assertEquals("old", text("to/there.txt"));
        assertTrue(Host.call(() -> fs.moveFile("from.txt", "to/there.txt", true)));
        assertEquals("new", text("to/there.txt"));
        // The missing "made" folder is created for the target.
        assertTrue(Host.call(() -> fs.moveFile("to/there.txt", "made/here.txt", false)));
        assertEquals("new", text("made/here.txt"));
        assertFalse(Host.call(() -> fs.moveFile("missing.txt", "x.txt", true)));
    }

    @Test
    public void filesAndDirsAreListed() throws Exception {
        file("list/one.txt", "1");
        file("list/two.txt", "2");
        file("list/sub/three.txt", "3");
        // Only files are listed, not the sub folder. Their order is not fixed, hence the sort.
        String[] files = ((Javascript.StringArray) Host.call(() -> fs._getFiles("list"))).value;
        Arrays.sort(files);
        assertArrayEquals(new String[] {"one.txt", "two.txt"}, files);
        assertArrayEquals(new String[] {"sub"}, ((Javascript.StringArray) Host.call(() -> fs._getDirs("list"))).value);
        // A missing folder returns the shared empty instance, not a new array.
        assertSame(Javascript.StringArray.empty, Host.call(() -> fs._getFiles("missing")));
    }

    @Test
    public void readAndWrite() throws Exception {
        assertTrue(Host.call(() -> fs.write("notes/n.txt", "héllo")));
        // A third argument of true appends instead of replacing.
        assertTrue(Host.call(() -> fs.write("notes/n.txt", " world", true)));
        assertEquals("héllo world", Host.call(() -> fs.read("notes/n.txt")));
        assertTrue(Host.call(() -> fs.write("notes/n.txt", "again")));
        assertEquals("again", Host.call(() -> fs.read("notes/n.txt", false)));
        // With true the read finds Version.xml, which no test writes to the files directory, so
        // the flag selects another source.
        assertTrue(Host.call(() -> fs.read("Version.xml", true)).contains("<Android api="));
        assertNull(Host.call(() -> fs.read("missing.txt")));
        assertNull(Host.call(() -> fs.read("missing.txt", true)));
        assertFalse(Host.call(() -> fs.write("../outside.txt", "x")));
    }

    @Test
    public void utf8EncodingFromSeveralThreadsAtOnce() throws Exception {
        java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; ++t) {
            String text = "thread " + t + " \u00e9";
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; ++i) {
                    // Any difference from the standard encoder while four threads convert at once
                    // is counted; 80000 conversions must all match.
                    if (!Arrays.equals(text.getBytes(StandardCharsets.UTF_8), FileSystem.toUtf8(text))) wrong.incrementAndGet();
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        assertEquals(0, wrong.get());
    }

    @Test
    public void liveFileOfUnknownLength() throws Exception {
        com.sun.net.httpserver.HttpServer live = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        live.createContext("/", exchange -> {
            // A length of 0 makes this server send a chunked reply with no Content-Length.
            exchange.sendResponseHeaders(200, 0); // chunked, with no Content-Length
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write("<Live/>".getBytes(StandardCharsets.UTF_8));
            }
        });
        live.start();
        try {
            FileSystem liveFs = new FileSystem(host.activity, "http://127.0.0.1:" + live.getAddress().getPort());
            // The text exists only on the live server, so a read of a path not found locally
            // fetches it from the given base.
            assertEquals("<Live/>", Host.call(() -> liveFs.read("pages/Live.xml")));
        } finally {
            live.stop(0);
        }
    }

    @Test
    public void aWorkerCancelledAfterItsWorkEndsStops() throws Exception {
        // An empty input stream lets the worker finish its work at once.
        FileSystem.ExtractThread worker = new FileSystem.ExtractThread(new java.io.ByteArrayInputStream(new byte[0]), host.activity.getFilesDir());
        worker.start(); // not linked to the page: it waits for the link once done
        // Once idle, it sits in a timed wait, and cancel must end it within two seconds.
        assertTrue(Host.waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING));
        worker.cancel();
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void uriIsPlainOrSharedThroughTheFileProvider() throws Exception {
        file("shots/a.png", "x");
        assertEquals("file://" + new File(host.activity.getFilesDir(), "shots/a.png").getAbsolutePath(), Host.call(() -> fs.uri("shots/a.png")));
        // With true the path is mapped under the provider's "files" root instead of being given as
        // an absolute file path.
        assertEquals("content://lol.shadow.avatars.fileprovider/files/shots/a.png", Host.call(() -> fs.uri("shots/a.png", true)));
    }

    @Test
    public void downloadToAFileWithProgressAndComplete() throws Exception {
        // 100000 bytes repeating 0 to 255, large enough that at least one progress signal is sent
        // before completion.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; ++i) data[i] = (byte) i;
        served("packs/hair.bin", data);
        // Arguments: local target, source URL, POST body, files to upload, and whether to resume.
        String id = host.init(() -> fs._download("packs/hair.bin", "http://content.example/content/packs/hair.bin", null, null, false));
        assertTrue(host.emitted(id, "progress", "\"Downloading\","));
        assertTrue(host.emitted(id, "complete", "\"Success\""));
        assertArrayEquals(data, Files.readAllBytes(new File(host.activity.getFilesDir(), "packs/hair.bin").toPath()));
    }

    @Test
    public void downloadToMemoryWithAPostBody() {
        // A null target keeps the reply in memory. Its text is the complete payload, quoted and
        // escaped as a JSON string.
        String id = host.init(() -> fs._download(null, "http://api.example/api/connect", "v=0&a=app", null, false));
        assertTrue(host.emitted(id, "complete", "\"<?xml version=\\\"1.0\\\" encoding=\\\"utf-8\\\"?><Connection id=\\\""));
    }

    @Test
    public void multipartUploadWithAFileMapAndWithAnArray() throws Exception {
        file("scan/mesh.obj", "v 0 0 0");
        file("scan/skin.jpg", "jpeg");
        // Connects synchronously first; the connection id from the reply's Connection element is
        // needed by each upload.
        String connection = fs.loadFile("http://api.example/api/connect", "v=0&a=app", null);
        String cid = co.selvevik.XmlElement.fromString(connection).getAttribute("id");

        // A JSON object maps field names to local paths to send as parts.
        String id = host.init(() -> fs._download(null, "http://api.example/api/uploadScan", "cid=" + cid + "&n=My%20scan", "{\"mesh\":\"scan/mesh.obj\"}", false));
        assertTrue(host.emitted(id, "complete", "\"<?xml"));
        File[] scans = new File(content, "scans").listFiles();
        assertEquals(1, scans.length);
        assertEquals("v 0 0 0", new String(Files.readAllBytes(new File(scans[0], "mesh.obj").toPath()), StandardCharsets.UTF_8));
        assertEquals("My scan", new String(Files.readAllBytes(new File(scans[0], "name.txt").toPath()), StandardCharsets.UTF_8));

        // Both uploads run at once. The array form sends the listed paths, and the one without a
        // mesh is refused by the server with status 400.
        String array = host.init(() -> fs._download(null, "http://api.example/api/uploadScan", "cid=" + cid, "[\"scan/skin.jpg\", \"scan/mesh.obj\"]", false));
        String noMesh = host.init(() -> fs._download(null, "http://api.example/api/uploadScan", "cid=" + cid, "[\"scan/skin.jpg\"]", false));
        assertTrue(host.emitted(noMesh, "error", "\"API Error #400 : No mesh in the scan (Exception)\""));
        assertTrue(host.emitted(array, "complete", "\"<?xml"));
        // The refused upload stores nothing, so the two accepted ones leave two scans.
        assertEquals(2, new File(content, "scans").listFiles().length);
    }

    @Test
    public void apiErrorBecomesTheErrorSignal() {
        String id = host.init(() -> fs._download(null, "http://api.example/api/uploadScan", "cid=unknown", "[]", false));
        // An error reply from the api becomes an error signal in the form "API Error #code :
        // message (type)".
        assertTrue(host.emitted(id, "error", "\"API Error #403 : Unknown connection (Exception)\""));
        String missing = host.init(() -> fs._download("x.bin", "http://content.example/content/none.bin", null, null, false));
        // A plain HTTP failure is reported with its status line.
        assertTrue(host.emitted(missing, "error", "\"HTTP 404 : Not Found (Exception)\""));
    }

    @Test
    public void resumeAppendsTheRestOfTheFile() throws Exception {
        byte[] data = "0123456789abcdefghij".getBytes(StandardCharsets.UTF_8);
        served("big.bin", data);
        file("big.bin", "0123456789");
        // The local ten bytes match the start of the remote twenty, so only the remaining ten are
        // fetched and appended.
        String id = host.init(() -> fs._download("big.bin", "http://content.example/content/big.bin", null, null, true));
        assertTrue(host.emitted(id, "complete", "\"Success\""));
        assertEquals("0123456789abcdefghij", text("big.bin"));

        // A part that does not match is replaced by the whole file.
        file("big.bin", "XXXX");
        String again = host.init(() -> fs._download("big.bin", "http://content.example/content/big.bin", null, null, true));
        assertTrue(host.emitted(again, "complete", "\"Success\""));
        assertEquals("0123456789abcdefghij", text("big.bin"));
    }

    @Test
    public void ifModifiedSinceLeavesTheFileAlone() throws Exception {
        File remote = served("Content.xml", "<Content v=\"2\"/>".getBytes(StandardCharsets.UTF_8));
        remote.setLastModified(System.currentTimeMillis() - 3600000);
        File local = file("Content.xml", "<Content v=\"1\"/>");
        // Used directly rather than through the page, so executeThrowing runs it on this thread.
        FileSystem.DownloadThread thread = new FileSystem.DownloadThread(fs, local, new URL("http://content.example/content/Content.xml?p=Android"), null, null);
        thread.ifModifiedSince = new Date();
        // The remote file is an hour old and the date given is now, so nothing is fetched: the
        // result is null and the local text stays.
        assertNull(thread.executeThrowing());
        assertEquals("<Content v=\"1\"/>", text("Content.xml"));
        // A date two hours back is older than the remote file, so it is downloaded over the local
        // one.
        thread.ifModifiedSince = new Date(System.currentTimeMillis() - 7200000);
        thread.executeThrowing();
        assertEquals("<Content v=\"2\"/>", text("Content.xml"));
    }

    @Test
    public void redirectsAreFollowed() throws Exception {
        served("lang/en.json", "{}".getBytes(StandardCharsets.UTF_8));
        served("lang/fr.json", "{}".getBytes(StandardCharsets.UTF_8));
        // The folder URL is answered through a redirect, and the result is its listing, one name
        // per line.
        assertEquals("en.json\nfr.json", fs.loadFile("http://content.example/content/lang", null, null));
    }

    @Test
    public void extractFromFilesAndAssetsAndRefuseEscapingEntries() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            // A folder entry and an entry written with a backslash. Extraction turns the backslash
            // into a folder separator.
            out.putNextEntry(new java.util.zip.ZipEntry("dir/"));
            out.putNextEntry(new java.util.zip.ZipEntry("dir\\inner.txt"));
            out.write("inner".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(host.activity.getFilesDir(), "pack.zip").toPath(), zip.toByteArray());
        String id = host.init(() -> fs._extract("pack.zip", "unpacked", false));
        assertTrue(host.emitted(id, "complete", "\"Success\""));
        assertEquals("inner", text("unpacked/dir/inner.txt"));

        // True reads the archive from the app's assets instead of the files directory.
        String assets = host.init(() -> fs._extract("bundle.zip", "bundle", true));
        assertTrue(host.emitted(assets, "complete", "\"Success\""));
        assertEquals("deep", text("bundle/sub/deep.txt"));

        String escape = host.init(() -> fs._extract("escape.zip", "safe", true));
        // The only entry points above the target folder, so extraction fails and writes nothing
        // outside.
        assertTrue(host.emitted(escape, "error", "\"Zip entry outside of target directory : ../escaped.txt (IOException)\""));
        assertFalse(new File(host.activity.getFilesDir(), "escaped.txt").exists());
        // A missing source gives null at once instead of an id.
        assertNull(Host.call(() -> fs._extract("missing.zip", "x", false)));
    }

    @Test
    public void gifInfoAndCaption() throws Exception {
        File gif = new File(host.activity.getFilesDir(), "anim/dance.gif");
        gif.getParentFile().mkdirs();
        // 4×4 pixels, a four-colour palette, three frames of 16 palette indices each (white, blue,
        // black), with a frame delay of 10.
        Files.write(gif.toPath(), Gif.write(4, 4, new int[] {0x000000, 0xFFFFFF, 0xFF0000, 0x0000FF}, new int[][] {
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}}, 10));
        Javascript.IntArray info = (Javascript.IntArray) Host.call(() -> fs._getGifInfo("anim/dance.gif"));
        // The fourth value scales with frame count: 300 here, and 200 for the two-frame copy
        // below.
        assertArrayEquals(new Integer[] {4, 4, 3, 300, 0}, info.value);

        // The caption: red on its lower half, transparent above.
        Bitmap caption = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int y = 4; y < 8; ++y) for (int x = 0; x < 8; ++x) caption.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(host.activity.getFilesDir(), "anim/caption.png"))) {
            caption.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Null means success. The two numbers pick source frames, and the first frame of the
        // result is blue, the source's second frame.
        assertNull(Host.call(() -> fs.createGifWithCaption("anim/dance.gif", "anim/caption.png", "out/one.gif", 1, 2)));
        assertArrayEquals(new Integer[] {4, 4, 2, 200, 0}, ((Javascript.IntArray) Host.call(() -> fs._getGifInfo("out/one.gif"))).value);
        Bitmap first = BitmapFactory.decodeFile(new File(host.activity.getFilesDir(), "out/one.gif").getAbsolutePath());
        // Row 0 lies under the caption's transparent half, so the frame colour shows. Row 3 lies
        // under its red half.
        assertEquals(0xFF0000FF, first.getPixel(1, 0));
        assertEquals(Color.RED, first.getPixel(1, 3));

        // Without a range every source frame is kept.
        assertNull(Host.call(() -> fs.createGifWithCaption("anim/dance.gif", "anim/caption.png", "out/all.gif")));
        assertEquals(3, (int) ((Javascript.IntArray) Host.call(() -> fs._getGifInfo("out/all.gif"))).value[2]);
        // Failures come back as a message string instead of null.
        assertEquals("Invalid of missing source Gif file.", Host.call(() -> fs.createGifWithCaption("anim/none.gif", "anim/caption.png", "out/x.gif")));
        file("anim/broken.gif", "not a gif");
        assertNotNull(Host.call(() -> fs.createGifWithCaption("anim/broken.gif", "anim/caption.png", "out/x.gif")));
        assertNull(Host.call(() -> fs._getGifInfo("anim/broken.gif")));
        assertNull(Host.call(() -> fs._getGifInfo("anim/none.gif")));
    }

    @Test
    public void syncHelpersLoadAndFetchFiles() throws Exception {
        served("texts/a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
        // Base and relative path are joined; the URL form below reads the same file.
        assertEquals("alpha", fs.loadFile("http://content.example/content/", "texts/a.txt", null, null));
        assertEquals("alpha", fs.loadFile(new URL("http://content.example/content/texts/a.txt"), null, null));
        // A missing remote file or a null URL gives null instead of throwing.
        assertNull(fs.loadFile("http://content.example/content/texts/none.txt", null, null));
        assertNull(fs.loadFile((String) null, null, null));

        // The fetched text is stored at the given local path.
        File fetched = fs.getFile("cache/a.txt", "http://content.example/content/", "texts/a.txt");
        assertEquals("alpha", text("cache/a.txt"));
        served("texts/a.txt", "changed".getBytes(StandardCharsets.UTF_8));
        // A local copy already exists, so the same file is returned and the changed server text is
        // not fetched.
        assertEquals(fetched, fs.getFile("cache/a.txt", "http://content.example/content/texts/a.txt"));
        assertEquals("alpha", text("cache/a.txt"));
        // combine inserts the slash that the base lacks.
        assertEquals(new URL("http://content.example/content/texts/a.txt"), FileSystem.combine("http://content.example/content", "texts/a.txt"));
    }
}
