/*
 * Takes a 3D scan archive shared to the app through a send intent, unpacks its mesh, material,
 * image and metadata entries into a temporary folder, uploads them, and opens ShadowActivity on
 * the scan id the server returns. onStart checks the intent and starts a worker thread that runs
 * extractFiles, reads the version document to find the API endpoint, and opens a connection. That
 * worker then starts a second thread for the upload, which stores scanId. The terms button and the
 * upload thread share validClicked and scanId, and whichever sees both set calls openShadow. While
 * the upload runs, backPossible blocks the back key, and failures end in displayErrorMessage,
 * which maps error codes to text.
 */
package lol.shadow.avatars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.selvevik.XmlElement;
import co.selvevik.android.Console;
import co.selvevik.android.FileSystem;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SonyScan3dActivity extends AppCompatActivity {

    static {
        // Runs once when the class is loaded, before any instance is created.
        Shadow.init();
    }

    /**
     * Created only on an onStart pass where the terms are not yet accepted; the error handlers use
     * it to report failures.
     */
    private Analytics analytics;
    /**
     * Cleared while the upload request runs and set again if the server returns no scan id;
     * onBackPressed ignores the back key while it is false.
     */
    private Boolean backPossible = true;
    /**
     * Set when the terms button is pressed before a scan id exists; the upload thread then opens
     * the editor itself, and a later onStart shows the waiting views instead of the terms.
     */
    private Boolean validClicked = false;
    /**
     * True once the import of the shared scan has started, so a return to this screen does not
     * start it again.
     */
    private Boolean importStarted = false;
    /**
     * Written by the upload thread and read by the terms button; it stays null until the server
     * answers with an id.
     */
    private String scanId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up here so every later Crashlytics.logException call in this
        // activity has an initialized client.
        Fabric.with(this, new Crashlytics());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Tries two package names in turn and returns the first label found, or the fixed text when
     * neither is installed; the result only fills the waiting message.
     */
    private static CharSequence getSphinxName(PackageManager packageManager) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo("com.sonymobile.scan3d", 0));
        } catch (PackageManager.NameNotFoundException e) {
            try {
                return packageManager.getApplicationLabel(packageManager.getApplicationInfo("com.sonymobile.sphinx.xperialabs", 0));
            } catch (PackageManager.NameNotFoundException e2) {
                return "3D Creator";
            }
        }
    }

    /**
     * Returns the trimmed share text, or null when it is missing, blank or unreadable, so "  Bob
     * " gives "Bob" and "   " gives null. With null, the upload falls back to the URI's last path
     * segment and openShadow adds no name parameter.
     */
    private static String getScanName(Intent intent) {
        try {
            String name = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (name != null) {
                name = name.trim();
                if (name.length() > 0) {
                    return name;
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including returns from the terms page and from the browser.
        BackgroundService.schedule(this);

        // Back from the terms page before accepting: the import runs on, with its views as they are.
        if (importStarted && !validClicked) {
            return;
        }

        // Re-inflating resets every view to its layout default, so the branch below must set
        // visibilities and listeners again.
        setContentView(R.layout.activity_sony_scan3d);

        final Intent data = getIntent();
        String action = data.getAction();
        String type = data.getType();
        final Uri url = data.getData();

        // The offline check comes before any parsing, so an offline device gets only a message and
        // nothing is uploaded.
        if (Shadow.isOffline(this)) {
            displayErrorMessage(getText(R.string.upload_offline).toString());
            return;
        }

        TextView waitView = (TextView) findViewById(R.id.waiting_text);
        PackageManager packageManager = this.getApplicationContext().getPackageManager();
        // The app label found by getSphinxName is the format argument of upload_wait.
        waitView.setText(String.format(getString(R.string.upload_wait), getSphinxName(packageManager)));

        // The terms were accepted on an earlier pass and the import is already running, so only
        // the waiting state is restored and nothing is started again.
        if (validClicked) {
            findViewById(R.id.tos_button).setVisibility(View.GONE);
            findViewById(R.id.tos_link).setVisibility(View.GONE);
            findViewById(R.id.waiting_text).setVisibility(View.VISIBLE);
            findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
        } else {
            analytics = new Analytics(this.getBaseContext());
            analytics.screen("Shadow Avatars Sphinx");

            // Builds other than the "app" flavor log every intent extra.
            if (!"app".equals(BuildConfig.FLAVOR)) {
                Bundle bundle = data.getExtras();
                for (String key: bundle.keySet()) {
                    Console.log("Intent has extra key : " + key + " => " + bundle.get(key));
                }
            }

            // Only a send intent with this MIME type and a content URI goes on; anything else
            // keeps the fresh layout and leaves importStarted false.
            if (!action.equals(Intent.ACTION_SEND) || type == null || !type.equals("application/vnd.sony.scan3d") || !url.getScheme().equals("content")) {
                return;
            }

            Console.log("Called from Sphinx : " + url.toString());

            // Read on the UI thread before the worker starts, and final so both threads can
            // capture it.
            final String scanName = getScanName(data);

            // Set before the thread starts, so a return to this screen before acceptance takes the
            // early return instead of importing twice.
            importStarted = true;
            // Extraction, the version lookup and the connection are all blocking I/O, so they run
            // off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView tosLink = (TextView)findViewById(R.id.tos_link);
                        tosLink.setPaintFlags(tosLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        // Leaving for the browser stops this activity, and on return onStart finds
                        // importStarted set and keeps the current views.
                        tosLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(getString(R.string.tos_url)));
                                startActivity(browserIntent);
                            }
                        });

                        final Button tosButton = (Button)findViewById(R.id.tos_button);
                        final TextView waitingTextView = (TextView) findViewById(R.id.waiting_text);
                        final ProgressBar waitingProgressView = (ProgressBar)findViewById(R.id.waiting_progress);
                        // Before a scan id exists, a press records acceptance and switches to the
                        // waiting views, and the upload thread opens the editor later. After the
                        // id exists, a press opens the editor at once.
                        tosButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (scanId == null) {
                                    validClicked = true;
                                    tosButton.setVisibility(View.GONE);
                                    tosLink.setVisibility(View.GONE);
                                    waitingTextView.setVisibility(View.VISIBLE);
                                    waitingProgressView.setVisibility(View.VISIBLE);
                                } else {
                                    openShadow("/create/" + scanId, scanName);
                                }
                            }
                        });

                        // A random folder per import keeps the files of repeated imports apart,
                        // for example temp/<uuid>/mesh.obj.
                        String scanDir = "temp/" + UUID.randomUUID().toString() + "/";

                        Context context = SonyScan3dActivity.this.getApplicationContext();
                        final FileSystem fileSystem = new FileSystem(context, null);

                        Console.log("Extracting scan files...");

                        final List<FileSystem.FileUpload> files;

                        // The content stream is closed by the try block, and any IOException from
                        // extraction, including the mesh index check, is reported as
                        // E_INVALIDSCAN.
                        try (InputStream in = context.getContentResolver().openInputStream(url)) {
                            files = extractFiles(context, fileSystem, scanDir, in);
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                            throw new ShadowException(ShadowException.E_INVALIDSCAN);
                        }

                        // Reached when the archive held no entry that extractFiles accepts.
                        if (files.isEmpty()) {
                            Console.error("There are no scan files in " + url);
                            throw new ShadowException(ShadowException.E_NOSCANFILE);
                        }

                        Console.log("Loading Version.xml...");
                        String versionEndPoint = Shadow.getVersionUrl(context);
                        String response = fileSystem.loadFile(versionEndPoint, null, null);
                        // The API base comes from the child element named by Shadow.getPlatform; a
                        // missing child or attribute ends in E_NOENDPOINT.
                        XmlElement version = XmlElement.fromString(response).getFirstChild(Shadow.getPlatform());
                        final String apiEndPoint = version.getAttribute("api");

                        if (apiEndPoint == null) {
                            Console.error("Could not get endpoint from " + (versionEndPoint));
                            throw new ShadowException(ShadowException.E_NOENDPOINT);
                        }

                        Console.log("Connecting Selvevik API...");
                        // The id from the Connection element in this response is needed for the
                        // upload query, so a missing id stops the import with E_NOCONNECTION.
                        response = fileSystem.loadFile(apiEndPoint + "/connect", "v=0&a=" + getApplicationId(), null);
                        XmlElement connection = XmlElement.fromString(response).named("Connection");

                        final String connectionId = connection.getAttribute("id");
                        if (connectionId == null) {
                            Console.error("Could not get connection from " + apiEndPoint + "/connect");
                            throw new ShadowException(ShadowException.E_NOCONNECTION);
                        }

                        // The outer worker returns right after starting this thread, so failures
                        // during the upload never reach the catch blocks below.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // After a successful upload this stays false, because openShadow
                                // finishes the activity.
                                backPossible = false;

                                Console.log("Uploading scan files...");

                                // The name is URI-encoded, so a scan name "My scan" is sent as
                                // n=My%20scan.
                                String query = "cid=" + connectionId + "&n=" + Uri.encode((scanName != null) ? scanName : url.getLastPathSegment());
                                String response = fileSystem.loadFile(apiEndPoint + "/uploadScan", query, files);

                                XmlElement scan = XmlElement.fromString(response).named("Scan");
                                scanId = scan.getAttribute("id");
                                if (scanId == null) {
                                    // A response without a scan id shows the server error and lets
                                    // the back key work again.
                                    displayErrorMessage(new ShadowException(ShadowException.E_SERVERERROR));
                                    backPossible = true;
                                    return;
                                }

                                // Checked on the UI thread, where the terms button reads scanId,
                                // so exactly one of the two opens the editor.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (validClicked) {
                                            openShadow("/create/" + scanId, scanName);
                                        }
                                    }
                                });
                            }
                        }).start();
                        // Returning here skips setResult(RESULT_CANCELED), which only the failure
                        // paths below reach.
                        return;
                    } catch (ShadowException e) {
                        // Carries one of the check codes raised above, and displayErrorMessage
                        // turns it into the matching text.
                        displayErrorMessage(e);
                        analytics.exception("Sphinx upload error: " + e.getMessage(), true);
                        Crashlytics.logException(e);
                    } catch (Exception e) {
                        // Any other failure in the worker, such as a parse or network error, shows
                        // the generic message on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    displayErrorMessage(getString(R.string.upload_error_generic));
                                } catch (Throwable e) {
                                    analytics.exception("Sphinx generic error: " + e.getMessage(), false);
                                    Crashlytics.logException(e);
                                }
                            }
                        });
                    }

                    // Both failure paths mark the activity result as canceled.
                    setResult(Activity.RESULT_CANCELED);
                }
            }).start();
        }

    }

    /**
     * Posts to the UI thread, so worker threads can call it directly; it hides the terms and
     * waiting views and shows the text in upload_console.
     */
    private void displayErrorMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.tos_button).setVisibility(View.GONE);
                    findViewById(R.id.tos_link).setVisibility(View.GONE);
                    findViewById(R.id.waiting_text).setVisibility(View.GONE);
                    findViewById(R.id.waiting_progress).setVisibility(View.GONE);
                    TextView console = (TextView) findViewById(R.id.upload_console);
                    console.setVisibility(View.VISIBLE);
                    console.setText(message);
                } catch (Throwable e) {
                    analytics.exception("Sphinx error message error: " + e.getMessage(), false);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    /**
     * Builds upload_error plus a newline plus the text for the code, so E_NOSCANFILE gives
     * upload_error and upload_scan_error_E_NOSCANFILE on two lines, and an unlisted code gives
     * "?".
     */
    private void displayErrorMessage(final ShadowException exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    findViewById(R.id.tos_button).setVisibility(View.GONE);
                    findViewById(R.id.tos_link).setVisibility(View.GONE);
                    findViewById(R.id.waiting_text).setVisibility(View.GONE);
                    findViewById(R.id.waiting_progress).setVisibility(View.GONE);
                    TextView console = (TextView) findViewById(R.id.upload_console);
                    console.setVisibility(View.VISIBLE);

                    String message = getString(R.string.upload_error) + "\n";
                    // The exception message is the code string given to the ShadowException
                    // constructor.
                    switch (exception.getMessage()) {
                        case ShadowException.E_NOCONNECTION: message += getString(R.string.upload_scan_error_E_NOCONNECTION); break;
                        case ShadowException.E_NOENDPOINT: message += getString(R.string.upload_scan_error_E_NOENDPOINT); break;
                        case ShadowException.E_NOSCANFILE: message += getString(R.string.upload_scan_error_E_NOSCANFILE); break;
                        case ShadowException.E_SERVERERROR: message += getString(R.string.upload_scan_error_E_SERVERERROR); break;
                        case ShadowException.E_INVALIDSCAN: message += getString(R.string.upload_scan_error_E_INVALIDSCAN); break;
                        default:
                            message += "?";
                            break;
                    }

                    console.setText(message);
                } catch (Throwable e) {
                    analytics.exception("Sphinx error message error: " + e.getMessage(), false);
                    Crashlytics.logException(e);
                }
            }
        });
    }
    /**
     * Uses '?' when the url has none yet and '&' otherwise, and URL-encodes the value, so
     * "/create/42" with name "My scan" gives "/create/42?name=My+scan". If the encoding fails, the
     * url is returned unchanged.
     */
    private String appendQueryString(String url, String name, String value) {
        try {
            return url + ((url.indexOf('?') < 0) ? '?' : '&') + name + '=' + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
            return url;
        }
    }

    /**
     * Passes the path to ShadowActivity as a VIEW intent in a new task, then finishes this
     * activity so the back key does not return here.
     */
    private void openShadow(String target, String scanName) {
        String name = (scanName != null) ? appendQueryString(target, "name", scanName) : target;
        Intent i = new Intent(getApplicationContext(), ShadowActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(name));
        startActivity(i);
        this.finish();
    }

    /**
     * The extension is everything after the first dot, lowercased, so "tex.JPG" is accepted,
     * "a.b.jpg" gives "b.jpg" and is refused, and a name without a dot is refused.
     */
    private static boolean isScanFile(String scanFile) {
        int index = scanFile.indexOf('.');
        if (index < 0) {
            return false;
        }
        String ext = scanFile.substring(index + 1).toLowerCase();
        if (ext.equals("obj")) {
            return true;
        }
        if (ext.equals("mtl")) {
            return true;
        }
        if (ext.equals("jpg")) {
            return true;
        }
        if (ext.equals("jpeg")) {
            return true;
        }
        return false;
    }

    /**
     * Unzips accepted entries under scanDir and returns them as uploads. mesh.obj is rewritten
     * line by line with a header and an index check, while other entries are copied as bytes.
     * After the loop, face landmarks from metadata.xml are appended to mesh.obj.
     */
    private static List<FileSystem.FileUpload> extractFiles(Context context, FileSystem fileSystem, String scanDir, InputStream in) throws IOException {
        List<FileSystem.FileUpload> answer = new ArrayList<FileSystem.FileUpload>();

        // One 32 KB buffer is reused for every copied entry.
        byte[] buffer = new byte[32768];
        try (ZipInputStream zipStream = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                String filename = entry.getName();
                // Entries must stay inside the scan directory
                if (filename.contains("..")) {
                    Console.log("Ignoring scan file : " + filename);
                    zipStream.closeEntry();
                    continue;
                }
                // The entry name, subfolders included, is resolved under the scan folder.
                File file = fileSystem.resolve(scanDir + filename);
                if (isScanFile(filename)) {
                    answer.add(new FileSystem.FileUpload(file));
                } else if (filename.equals("metadata.xml")) {
                    if (!"app".equals(BuildConfig.FLAVOR)) {
                        answer.add(new FileSystem.FileUpload(file));
                    }
                } else {
                    Console.log("Ignoring scan file : " + filename);
                    zipStream.closeEntry();
                    continue;
                }

                // Creates any subfolders named in the entry path.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // Only an entry named exactly mesh.obj at the archive root is rewritten; a
                    // failed version lookup writes "???" in the header.
                    if (filename.equals("mesh.obj")) {
                        String version;
                        try {
                            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            version = pInfo.versionName;
                        } catch (Throwable e) {
                            Crashlytics.logException(e);
                            version = "???";
                        }
                        // The two header lines start with '#', so the counters below skip them.
                        out.write(FileSystem.toUtf8("#Created by Sphinx\n"));
                        out.write(FileSystem.toUtf8("#Updated by Shadow " + version + "\n"));
                        // The reader is not closed, because closing it would close the zip stream
                        // as well. readLine stops at the current entry's end, and each line is
                        // written back ending in "\n".
                        BufferedReader objStream = new BufferedReader(new InputStreamReader(zipStream));
                        // v, vn and vt count declarations, and f0, f1 and f2 keep the highest
                        // vertex, texture and normal index any face uses, matching the v/vt/vn
                        // slot order.
                        int v = 0, vn = 0, vt = 0, f0 = 0, f1 = 0, f2 = 0;
                        for (String line; (line = objStream.readLine()) != null; ) {
                            if (line.startsWith("v ")) {
                                v++;
                            } else if (line.startsWith("vn ")) {
                                vn++;
                            } else if (line.startsWith("vt ")) {
                                vt++;
                            } else if (line.startsWith("f ")) {
                                // Each face token is split on '/', and an empty slot counts as 0,
                                // so "f 1/2/3 4//6" raises f0 to 4, f1 to 2 and f2 to 6.
                                for (String face : line.substring(2).split(" ")) {
                                    int index = 0;
                                    for (String i: face.split("/")) {
                                        int nb = i.isEmpty() ? 0 : Integer.parseInt(i, 10);
                                        switch (index++) {
                                            case 0: if (nb > f0) f0 = nb; break;
                                            case 1: if (nb > f1) f1 = nb; break;
                                            case 2: if (nb > f2) f2 = nb; break;
                                        }
                                    }
                                }
                            }
                            out.write(FileSystem.toUtf8(line + "\n"));
                        }
                        Console.log("Scan vertices : " + f0 + "/" + v + " ; " + f2 + "/" + vn + " ; " + f1 + "/" + vt);
                        // For example, with 100 "v" lines a face that uses vertex 101 raises this
                        // IOException, which the caller reports as E_INVALIDSCAN.
                        if (f0 > v || f2 > vn || f1 > vt) {
                            throw new IOException("Obj index out of range");
                        }
                    } else {
                        int len;
                        while ((len = zipStream.read(buffer)) >= 0) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
                zipStream.closeEntry();
            }
        }

        // Embed landmarks
        XmlElement metadata = XmlElement.fromFile(fileSystem.resolve(scanDir + "metadata.xml"));
        // Landmarks are appended only when item0 exists under face_points_all and mesh.obj was
        // extracted.
        XmlElement landmark = metadata.getFirstChild("face_points_all").getFirstChild("item0");
        File objectFile = fileSystem.resolve(scanDir + "mesh.obj");
        if (landmark.exists() && objectFile.isFile()) {

            // Reads only the leading '#' lines; a CoordSystemRUF line containing [+X,+Y,-Z] marks
            // an old scan, and a read failure leaves it false.
            boolean isOldScan = false;
            try (BufferedReader infoStream = new BufferedReader(new FileReader(objectFile))) {
                String line;
                while ((line = infoStream.readLine()) != null) {
                    line = line.trim();
                    if (!line.startsWith("#")) {
                        break;
                    }
                    if (line.contains("CoordSystemRUF:")) {
                        isOldScan = (line.contains("[+X,+Y,-Z]"));
                        break;
                    }
                }
            } catch (Throwable e) {
                Crashlytics.logException(e);
            }

            // Opened in append mode, so the landmark lines follow the mesh data and are part of
            // the uploaded mesh.obj.
            try (FileOutputStream out = new FileOutputStream(objectFile, true)) {
                if (isOldScan) {
                    out.write(FileSystem.toUtf8("# Old Scan detected! \n"));
                }
                // Walks item0 and its following siblings, skipping elements not named item* and
                // items missing any of v0, v1 or v2.
                for (; landmark.exists(); landmark = landmark.getNextSibling(null)) {
                    String name = landmark.localName();
                    if (!name.startsWith("item")) {
                        continue;
                    }
                    String v0 = landmark.getAttribute("v0");
                    String v1 = landmark.getAttribute("v1");
                    String v2 = landmark.getAttribute("v2");
                    if ((v0 == null) || (v1 == null) || (v2 == null)) {
                        continue;
                    }
                    if (isOldScan) {
                        // Old scans use flipped Y and Z axes
                        v1 = v1.startsWith("-") ? v1.substring(1) : ("-" + v1);
                        // The sign is flipped as text, so v1 "0.5" becomes "-0.5" and v2 "-1.2"
                        // becomes "1.2", while v0 is unchanged.
                        v2 = v2.startsWith("-") ? v2.substring(1) : ("-" + v2);
                    }
                    // Dropping the "item" prefix gives the index, so item17 writes
                    // "##dlib_face_landmark 17" followed by its three coordinates.
                    out.write(FileSystem.toUtf8("##dlib_face_landmark " + name.substring(4) + " " + v0 + " " + v1 + " " + v2 + "\n"));
                }
            }
        }

        // Entries are added to the list before they are written, and any write failure aborts the
        // whole extraction with an IOException.
        return answer;
    }


    /**
     * The back key does nothing while the upload request is in flight.
     */
    @Override
    public void onBackPressed() {
        if (backPossible) {
            super.onBackPressed();
        }
    }

    /**
     * Sent as the "a" parameter of the connect request.
     */
    public static final String getApplicationId() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Its message is one of the five codes below, which displayErrorMessage switches on to choose
     * the text.
     */
    static class ShadowException extends Exception {
        public static final String E_NOENDPOINT = "E_NOENDPOINT";
        public static final String E_NOCONNECTION = "E_NOCONNECTION";
        public static final String E_NOSCANFILE = "E_NOSCANFILE";
        public static final String E_SERVERERROR = "E_SERVERERROR";
        public static final String E_INVALIDSCAN = "E_INVALIDSCAN";

        public ShadowException(String message) {
            super(message);
        }
    }
}
