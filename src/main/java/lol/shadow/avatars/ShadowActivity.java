/*
 * Hosts a hybrid app made of a main WebView running the page script, a transparent overlay WebView
 * above it, and a GLSurfaceView driven by a ShadowRenderer, plus a native toolbar, navigation
 * drawer and options menu. The page drives the native side through bridge objects: this activity
 * as host, plus fileSystem, glWidget and uffLoader. Native events such as lifecycle callbacks,
 * menu taps, broadcasts, connectivity changes and the back key flow back as calls to the page's
 * executeAction function. Longer requests return Javascript.Operation objects that are completed
 * later from onActivityResult, onRequestPermissionsResult, evaluateJavascript callbacks or worker
 * threads. View changes requested from bridge threads are posted to the UI thread through
 * tryOnUiThread, while requiredUri, the overlay margins and the pending operations are state
 * shared between these paths.
 */
package lol.shadow.avatars;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.annotation.ColorInt;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.WindowCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.selvevik.GLRenderer;
import co.selvevik.android.Console;
import co.selvevik.android.FileSystem;
import co.selvevik.android.GestureManager;
import co.selvevik.android.Javascript;
import co.selvevik.android.WorkerThread;
import co.selvevik.shadow.LeiaRenderer;
import co.selvevik.shadow.ShadowRenderer;
import co.selvevik.shadow.UffLoader;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import lol.shadow.avatars.Fragments.LoginFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ShadowActivity extends AppCompatActivity implements LoginFragment.OnFragmentInteractionListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Resolves page-relative paths to files. It is shared by both WebViews, the UffLoader, the
     * request interceptor in WebClient and every bridge method that handles files.
     */
    private FileSystem fileSystem;
    private Javascript   javascript;
    /**
     * Bridge wrapper for the overlay WebView. _overlayExecute uses it, and setUIText uses it to
     * load the overlay page.
     */
    private Javascript   javascriptOverlay;
    /**
     * Created in onCreate as either ShadowRenderer or LeiaRenderer and set to null in onDestroy,
     * so the lifecycle callbacks check it for null before pausing.
     */
    private ShadowRenderer glRenderer;
    private UffLoader    uffLoader;

    /**
     * Event and exception reporting, created in onCreate. Most bridge methods use it on their
     * error paths.
     */
    private Analytics analytics;

    /**
     * Created lazily by the LOGIN element of setUIGroupState and reused afterwards. logout and
     * loginButtonClick act on it only when it exists.
     */
    private LoginFragment loginFragment;

    /**
     * Keeps the toolbar's drawer or arrow icon in step with the drawer. The DRAWER and BACK
     * elements in setUIGroupState switch its indicator.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * True when onCreate received a saved Bundle. onResume then ignores the launching VIEW or NDEF
     * intent, so a recreated activity relies on the saved requiredUri instead of reapplying that
     * intent.
     */
    private boolean restoredWithBundle = false;
    Toast toast = null;

    /**
     * Deep-link target that the page reads through getRequiredPage and getRequiredParam. It is set
     * from VIEW or NDEF intents, OPEN_URI broadcasts, the saved Bundle or the referrer fallback,
     * and cleared by clearRequiredPage.
     */
    private Uri    requiredUri;

    /**
     * Overlay margins in pixels. setUIMargin writes them on the UI thread, and setOverlayMargins
     * turns them into the overlay's position and size.
     */
    private float  overlayMarginLeft;
    private float  overlayMarginRight;
    private float  overlayMarginTop;
    private float  overlayMarginBottom;

    /**
     * Set in onStop and cleared in onResume, not in onPause. While it is true, generic local
     * broadcasts are dropped and setUIGroupState leaves the GL surface paused.
     */
    private boolean       paused  = false;
    private Menu menu;
    private SparseArray<String> menuAction = new SparseArray<String>();
    BroadcastReceiver networkStateReceiver;

    /**
     * Name of the last lifecycle callback. Only the log line in onResume reads it.
     */
    private String lastAppEvent = null;
    private BroadcastReceiver broadcastReceiver = null;
    int pausePosition = 0;
    private final TreeMap<String, Javascript.Operation> permissionRequests = new TreeMap<>();

    static {
        // Runs once when the class loads, before any Console output from this activity.
        Console.tag = "Shadow";
    }

//<editor-fold desc="Interface for activity life cycle">
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        lastAppEvent = "create";
        // Window features must be requested before super.onCreate and setContentView. Overlay mode
        // lets the action bar float over the content instead of pushing it down.
        supportRequestWindowFeature( WindowCompat.FEATURE_ACTION_BAR_OVERLAY );
        super.onCreate( savedInstanceState );

        BackgroundService.schedule( this );

        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            // getReferrer exists from API 22 on, hence the version check. The value is only
            // logged.
            Uri referrer = getReferrer();
            Console.log( "[APP] Referrer is " + referrer );
        }

        final Context context = getApplicationContext();

        // register a BroadcastReceiver that gets called when an UPDATE_CONTENT or OPEN_URI intent is received
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Console.log("[APP] Received local broadcast : " + intent.getAction());

                String action = intent.getAction();


                // OPEN_URI is what onNewIntent re-sends. The ACTION extra carries the original
                // intent's action, and the intent data becomes the new deep link.
                if( action.equals("shadow.intent.action.OPEN_URI") ) {
                    String bundleAction = intent.getStringExtra("shadow.intent.extra.ACTION");
                    Console.log("[APP] Open URI : " + bundleAction + " to " + intent.getDataString());
                    final Uri uri = intent.getData();
                    String scheme = uri!=null ? uri.getScheme() : null;

                    // For an install-referrer action with an android-app URI, the URI host is used
                    // as a package name and asked for content with GET_CONTENT. The delegate only
                    // logs the returned data and passes the result code through unchanged.
                    if( bundleAction!=null && bundleAction.equals("com.android.vending.INSTALL_REFERRER") ) {
                        if( scheme!=null && scheme.equals("android-app") ) {
                            Console.log("[APP] Got Install Referrer : " + uri.toString() );

                            Intent getContentIntent = new Intent( Intent.ACTION_GET_CONTENT );
                            getContentIntent.setPackage( uri.getHost() );

                            // The operation is registered before starting so onActivityResult can
                            // match its request code. If no activity answers, it is removed again
                            // under the same monitor that newActivityOperation holds.
                            ActivityOperation op = newActivityOperation();
                            op.delegate = new ActivityOperationDelegate() {
                                @Override int onResult( int resultCode, Intent data ) {
                                    if( resultCode==RESULT_OK ) {
                                        Console.log( "[APP] Got result from " + uri.getHost() );
                                        Console.log( "[APP] Action is " + data.getAction() );
                                        Console.log( "[APP] Data is " + data.getDataString() );
                                        Console.log( "[APP] Type is " + data.getType() );
                                        Console.log( "[APP] Stream is " + data.getStringExtra(Intent.EXTRA_STREAM) );
                                    }
                                    return resultCode;
                                }
                            };
                            try {
                                startActivityForResult(getContentIntent, op.requestCode);
                            } catch( ActivityNotFoundException e ) {
                                Console.log("[APP] Could not call the installer app for GET_CONTENT : " + e.getMessage());
                                synchronized( ShadowActivity.this ) { activityOperations.remove( op ); }
                            }
                        }
                    }


                    // Runs for every OPEN_URI whether or not the referrer branch ran, so the page
                    // is always told to go to the new data URI, which may be null.
                    requiredUri = intent.getData();
                    ShadowActivity.this.executeAction("sendToRequiredPage");
                }
                else if( action.startsWith("shadow.intent.action.") ) {

                    if (!paused) {
                        // substring(21) drops the 21-character prefix shadow.intent.action., so
                        // UPDATE_CONTENT reaches the page as broadcastReceived with the argument
                        // UPDATE_CONTENT. Nothing is sent while the activity is stopped.
                        ShadowActivity.this.executeAction("broadcastReceived", action.substring(21));
                    }
                }
            }
        };
        // Once a filter lists data schemes, an intent must match one of them. The empty scheme is
        // what lets intents with no data URI, such as a plain UPDATE_CONTENT, still match.
        IntentFilter broadcastFilter = new IntentFilter("shadow.intent.action.UPDATE_CONTENT");
        broadcastFilter.addAction("shadow.intent.action.OPEN_URI");
        broadcastFilter.addDataScheme("");
        broadcastFilter.addDataScheme("file");
        broadcastFilter.addDataScheme("http");
        broadcastFilter.addDataScheme("https");
        broadcastFilter.addDataScheme("content");
        broadcastFilter.addDataScheme("android-app");

        Console.log("[APP] Registering local broadcast receiver to " + getApplicationContext().getPackageName() );
        // Local broadcasts stay inside this process. The receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance( this ).registerReceiver( broadcastReceiver, broadcastFilter );

        // Rebuilt on every onCreate so a recreated activity does not keep duplicate entries.
        compatibleApps.clear();

        // List the apps that accept application/x-shadow-avatar
        Intent avatarIntent = new Intent();
        avatarIntent.setAction( Intent.ACTION_SEND );
        avatarIntent.addCategory( Intent.CATEGORY_DEFAULT );
        avatarIntent.setType( "application/x-shadow-avatar" );

        PackageManager pm = getPackageManager();
        // GET_RESOLVED_FILTER fills resolve.filter, so the declared MIME types can be checked
        // below.
        List<ResolveInfo> activities = pm.queryIntentActivities( avatarIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER );
        for( ResolveInfo resolve : activities ) {
            if( resolve.activityInfo==null || resolve.filter==null ) {
                continue;
            }

            for( int i=resolve.filter.countDataTypes(); --i>=0; ) {
                if( resolve.filter.getDataType( i ).equals( avatarIntent.getType() ) ) {
                    compatibleApps.add( new CompatibleApp( pm, resolve.activityInfo ) );
                    break;
                }
            }
        }

        // close all notifications
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Clears every notification this app has posted, so opening the activity dismisses
            // them.
            mNotificationManager.cancelAll();
        }

        // Starts crash reporting. The many Crashlytics.logException calls below report through it.
        Fabric.with(this, new Crashlytics());

        analytics = new Analytics( getBaseContext() );
        Console.log("[APP] Created activity instance [app] on Android " + Build.VERSION.SDK_INT);

        // onSaveInstanceState stores an empty string when there was no URI, so an empty value
        // leaves requiredUri null.
        if( savedInstanceState!=null ) {
            Console.log("[APP] Using saved instance state");
            if (!"".equals(savedInstanceState.getString("requiredUri")))
                requiredUri = Uri.parse(savedInstanceState.getString("requiredUri"));

            restoredWithBundle = true;
        }

        setContentView(R.layout.activity_shadow);
        // The work is posted to the UI thread, and the color takes effect only from Lollipop on.
        setStatusbarColor("#DB6953");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A non-null live URL makes the app load its page from that address instead of the bundled
        // asset. It also enables the local-file interception in WebClient.
        String liveUrl = Shadow.getLiveUrl();

        fileSystem = new FileSystem(context, liveUrl);

        // Defaults to ShadowRenderer. LeiaRenderer is chosen only when a system service under that
        // name exists and its class has setBacklightMode(int). getMethod throws when the method is
        // missing, and the outer catch then keeps the default.
        Class rendererClazz = ShadowRenderer.class;
        try {
            Object leiaService = context.getSystemService("leia_lights_service");
            if( leiaService!=null ) {
                if( leiaService.getClass().getMethod( "setBacklightMode", Integer.TYPE ) != null ) {
                    try {
                        Console.log("[GL] Using a Leia Renderer!");
                    } catch( Exception err ) { }
                    rendererClazz = LeiaRenderer.class;
                }
            }
        } catch( Exception err ) {
        }

        // GLRenderer.create builds the chosen class. The cast requires both candidates to be
        // ShadowRenderer types.
        glRenderer = (ShadowRenderer) GLRenderer.create( rendererClazz );
        uffLoader = new UffLoader(fileSystem);


        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // Main WebView settings: script, file and content access for local pages, DOM storage, no
        // cache so each load reads fresh files, and a wide viewport with overview mode.
        settings.setUserAgentString( Shadow.getUserAgent(context) );
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode( true );
        settings.setUseWideViewPort( true );
        settings.setSupportZoom( true );
        settings.setBuiltInZoomControls( false );
        settings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN );
        settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        settings.setDomStorageEnabled( true );

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Lets the page start media without a tap. The pauseMedia and resumeMedia actions sent
        // from the lifecycle callbacks control playback instead.
        settings.setMediaPlaybackRequiresUserGesture( false );

        webView.setLongClickable( false );

        // Remote debugging is always on for flavors other than app. The app flavor allows it only
        // in debuggable builds.
        if( !"app".equals(BuildConfig.FLAVOR) ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        else {
            WebView.setWebContentsDebuggingEnabled( (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0 );
        }


        // Create the Javascript interface
        javascript = new Javascript( webView );

        // These names are how the page sees the bridges: window.host is this activity, and the
        // file system, renderer and loader get their own objects. The script that WebClient
        // injects wraps the underscore-prefixed host methods.
        webView.addJavascriptInterface(this, "host");
        webView.addJavascriptInterface(fileSystem, "fileSystem");
        webView.addJavascriptInterface(glRenderer, "glWidget");
        webView.addJavascriptInterface(uffLoader,  "uffLoader");


        // Page console output goes to the native log with its source and line. Alerts are logged,
        // and returning true means the WebView shows no dialog of its own.
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Console.info("[JS] " + cm.message() + " [" + cm.sourceId() + ":" + cm.lineNumber() + "]");
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Console.warning("[JS:ALERT] " + message + " [" + url + "]");

                return true;
            }
        });

        // WebClient injects the bridge setup script after each page load and serves local copies
        // of live files.
        webView.setWebViewClient(new WebClient(javascript, fileSystem) );


        String appUrl = null;
        if( liveUrl!=null ) {
            appUrl = liveUrl;
        }
        else {
            appUrl = "file:///android_asset/Index.html";
        }

        Console.log("[WEB] Starting at " + appUrl);

        // The host lookup runs on its own thread because network access is not allowed on the UI
        // thread. On failure the splash shows a message through setUIText, which posts to the UI
        // thread.
        if( liveUrl!=null ) {
            // Test Url, by resolving host name
            new Thread() {
                @Override
                public void run() {
                    try {
                        Uri uri = Uri.parse( liveUrl );
                        String hostName = uri.getHost();
                        // getByName throws UnknownHostException when the name cannot be resolved,
                        // and the catch turns that into the splash message.
                        InetAddress address = InetAddress.getByName( hostName );
                        if( address==null ) {
                            throw new UnknownHostException( hostName );
                        }
                    } catch( UnknownHostException e ) {
                        Console.log( "[APP] Can't find live url Host : " + e.getMessage() );
                        setUIText( UI.Main.group, UI.Main.SPLASH, "Can't reach live host" );
                    }
                }
            }.start();
        }

        // Loads the entry page. WebClient.onPageFinished then injects the bridge script.
        javascript.load( appUrl );

        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter( this );
        if( mAdapter!=null ) {
            // Only logs completed NFC pushes. The message itself comes from setUIText for the NFC
            // element.
            mAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
                @Override
                public void onNdefPushComplete(NfcEvent event) {
                    Console.log("[NFC] onNdefPushComplete : " + event.toString() );
                }
            }, this);
        }


        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);

        FacebookSdk.sdkInitialize(context);


        // Connectivity changes reach the page as clientOffline or clientOnline, decided by
        // isOffline when the broadcast arrives.
        networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isOffline()) {
                    ShadowActivity.this.executeAction("clientOffline");
                } else {
                    ShadowActivity.this.executeAction("clientOnline");
                }
            }
        };

        IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the activity, so onDestroy must unregister it or the receiver leaks.
        registerReceiver(networkStateReceiver, networkStateFilter);


        // Init native navigation components
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar serves as the action bar. Its title is hidden so the logo shows until
        // setUIText gives the toolbar some text.
        toolbar.setLogo( R.mipmap.logotype );
        setSupportActionBar( toolbar );

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator( R.mipmap.ic_keyboard_backspace_24dp );

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
        // The drawer starts locked closed. setUIGroupState unlocks it when the DRAWER element's
        // value is above 1.
        drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );

        // Calling syncState after each open or close keeps the toolbar icon in step with the
        // drawer's state.
        drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerToggle.syncState();
                Console.log( "[APP] drawer closed" );
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerToggle.syncState();
                Console.log( "[APP] drawer opened" );
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                Console.log( "[APP] drawer slide" );

            }
        };

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // With home-as-up on, which the Icons BACK element sets, the button means back to the
        // page. Otherwise it opens the drawer, and a failure there is reported instead of
        // crashing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if( (getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) !=0 ) {
                    executeAction("back");
                }
                else {
                    try {
                        drawerLayout.openDrawer( navigationView );
                    } catch( Exception err ) {
                        Console.log("[APP] Failed to open drawer");
                        Crashlytics.logException( err );
                    }
                }
            }
        });

        // Create overlay webivew
        WebView   overlayWebView = (WebView) findViewById(R.id.overlayWebview);
        // The overlay reuses the settings variable. It gets only the host and fileSystem bridges,
        // and its WebClient injects the overlay variant of the setup script, the one that defines
        // host.execute.
        settings = overlayWebView.getSettings();
        settings.setUserAgentString( Shadow.getUserAgent(context) );
        settings.setJavaScriptEnabled( true );
        settings.setAllowContentAccess( true );
        settings.setAllowFileAccess( true );

        overlayWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A transparent background lets the GL view and main page show through wherever the
        // overlay page draws nothing.
        overlayWebView.setBackgroundColor(Color.TRANSPARENT);
        overlayWebView.setLongClickable( false );

        overlayWebView.addJavascriptInterface( this, "host" );
        overlayWebView.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Console.info("[OVERLAY] " + cm.message() + " [" + cm.sourceId() + ":" + cm.lineNumber() + "]");
                return true;
            }
        });
        javascriptOverlay = new Javascript( overlayWebView );
        overlayWebView.addJavascriptInterface( fileSystem, "fileSystem" );
        overlayWebView.setWebViewClient( new WebClient(javascriptOverlay, fileSystem) );


        // Init renderer
        final GLSurfaceView glView  = (GLSurfaceView) findViewById(R.id.glView);
        // The renderer chooses the EGL config, and the context uses GLES 2. Preserving the context
        // on pause keeps GL resources across pause and resume where the device allows it.
        glRenderer.setContext( context );
        glRenderer.surface = glView;
        glView.setEGLContextClientVersion(2);
        glView.setPreserveEGLContextOnPause(true);
        glView.setEGLConfigChooser( glRenderer );
        glView.setRenderer( glRenderer );
        // Starts with both the surface and the renderer paused. onResume or setUIGroupState
        // resumes them only while the GL view is visible.
        glView.onPause();
        glRenderer.pause( true );


        // On the GL view, a multi-finger scroll pans, a one-finger scroll rotates with its
        // distances scaled by 5, and a pinch zooms by the detector's scale factor.
        glView.setOnTouchListener( new GestureManager(context) {

            @Override
            public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
                if( isMultiTouch() )
                    glRenderer.pan   ( distanceX,        distanceY,        glView.getWidth(), glView.getHeight() );
                else
                    glRenderer.rotate( distanceX * 5.0f, distanceY * 5.0f, glView.getWidth(), glView.getHeight() );
                return true;
            }

            @Override
            public boolean onScale( ScaleGestureDetector detector ) {
                glRenderer.zoom( detector.getScaleFactor() );
                return true;
            }

            @Override
            public void onBeginTouch() {
                // Camera animation is switched off for the length of a touch and back on when it
                // ends. The float arguments are passed as given.
                glRenderer.enableCameraAnimation( false, 250.0f );
            }

            @Override
            public void onEndTouch() {
                glRenderer.enableCameraAnimation( true , 500.0f );
            }

        });


        // prepare toast
        toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG );
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the renderer is paused here; the GLSurfaceView itself is paused in onStop.
        // pauseMedia lets the page stop playback.
        if( glRenderer!=null )
            glRenderer.pause( true );

        lastAppEvent = "pause";

        Console.log("[APP] Paused");
        executeAction("pauseMedia");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // An empty string marks that there is no URI, and onCreate checks for it when restoring.
        if (requiredUri != null) {
            savedInstanceState.putString("requiredUri", requiredUri.toString());
            Console.log("[APP] Saved instance state with required uri " + requiredUri.toString());
        } else {
            savedInstanceState.putString("requiredUri", "");
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        GLSurfaceView glView = (GLSurfaceView) findViewById(R.id.glView);
        // The surface is resumed only when visible. A hidden GL view stays paused until
        // setUIGroupState shows it.
        if( glView.getVisibility()==View.VISIBLE ) {
            glView.onResume();
            if( glRenderer!=null )
                glRenderer.pause( false );
        }

        Console.log("[APP] Resumed after " + lastAppEvent);

        executeAction("resumeMedia");

        Intent intent = getIntent();
        String action = intent.getAction();
        // A launch intent may carry no action. Treating it as MAIN keeps the comparisons below
        // from dereferencing null.
        if( action==null )                action = "android.intent.action.MAIN";
        // A VIEW or NFC intent supplies the deep link unless the activity was rebuilt from a
        // Bundle. clearRequiredPage replaces the intent with a VIEW that has no data, so a later
        // resume sets requiredUri to null instead of reopening the old link.
        if (!restoredWithBundle && (action.equals( Intent.ACTION_VIEW ) || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED))) {
            Uri intentUri = intent.getData();

            // The same link is already pending, so the method returns before asking the page to
            // redirect again.
            if(intentUri!=null && requiredUri!=null && intentUri.equals(requiredUri)) {
                return;
            }

            requiredUri = intent.getData();

            ComponentName callingActivity = getCallingActivity();
            if( callingActivity!=null )
                Console.log("[APP] Calling activity " + callingActivity);
        }

        // A pending link, whether from the intent, the Bundle or a broadcast, makes the page
        // redirect on every resume until the page calls clearRequiredPage.
        if( requiredUri!=null ) {
            Console.log("[APP] Required URI : " + requiredUri.getPath() );
            executeAction("redirectToRequiredPage");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Console.log("[APP] Started");
        lastAppEvent = "start";
    }
    @Override
    protected void onStop() {
        super.onStop();

        Console.log("[APP] Stopped");
        // Marks the activity as stopped for the broadcast receiver and for setUIGroupState.
        paused = true;

        GLSurfaceView glView = (GLSurfaceView) findViewById(R.id.glView);
        // Pauses the surface only when it is visible, matching onResume. A hidden surface was
        // already paused by setUIGroupState.
        if( glView.getVisibility()==View.VISIBLE ) {
            glView.onPause();
            if( glRenderer!=null )
                glRenderer.pause( true );
        }

        lastAppEvent = "stop";
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Console.log("[APP] Restarted");
        lastAppEvent = "restart";
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );

        // The new intent is re-sent as a local OPEN_URI broadcast, with its original action in an
        // extra, so the receiver from onCreate handles it the same way as any other OPEN_URI.
        Intent openUriIntent = new Intent( "shadow.intent.action.OPEN_URI", intent.getData() );
        openUriIntent.putExtra( "shadow.intent.extra.ACTION", intent.getAction() );

        LocalBroadcastManager.getInstance( this ).sendBroadcast( openUriIntent );
    }

    @JavascriptInterface
    public void executeAction( String action ) {
        // JSONObject.quote turns the action into an escaped JavaScript string literal. The typeof
        // guard makes the call do nothing before the page defines executeAction, and a null action
        // sends nothing at all.
        if( action!=null )
            javascript.execute( "if(typeof(executeAction) == \"function\") executeAction(" + JSONObject.quote( action ) + ");" );
    }

    @JavascriptInterface
    public void executeAction( String action, String params ) {
        // String.valueOf turns a null params into the text null, so the page receives the string
        // "null" rather than a null value.
        if( action!=null )
            javascript.execute( "if(typeof(executeAction) == \"function\") executeAction(" + JSONObject.quote( action ) + "," + JSONObject.quote( String.valueOf( params ) ) + ");" );
    }

    @Override
    protected void onDestroy() {
        // Removes both receivers registered in onCreate. Clearing glRenderer lets later callbacks
        // that check for null skip the renderer.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( broadcastReceiver );
        unregisterReceiver(networkStateReceiver);
        glRenderer = null;

        super.onDestroy();
    }
//</editor-fold>

//<editor-fold desc="Interface for menu and drawer">
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shadow, menu);
        // Kept for the Icons group of setUIGroupState, which changes these items once the menu
        // exists.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each toolbar item only forwards an action name to the page, and the page decides what it
        // means. Unknown ids reach super unchanged.
        int id = item.getItemId();
        switch( id ) {
            case android.R.id.home:
                executeAction( "back" );
                break;
            case R.id.action_pen:
                executeAction( "edit" );
                break;
            case R.id.action_home:
                executeAction( "home" );
                break;
            case R.id.action_delete:
                executeAction( "delete" );
                break;
            case R.id.action_caption:
                executeAction( "caption" );
                break;
            case R.id.action_share:
                executeAction( "share" );
                break;
            case R.id.action_valid:
                executeAction( "valid" );
                break;
            case R.id.action_valid_small:
                executeAction( "validsmall" );
                break;
            case R.id.action_valid_grey:
                executeAction( "valid_grey" );
                break;
            case R.id.action_send:
                executeAction( "send" );
                break;
            case R.id.action_more:
                executeAction( "more" );
                break;
            case R.id.action_sandbox:
                executeAction( "sandbox" );
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Drawer entries become page actions. Logout also clears native account state, and the
        // drawer is closed for every item.
        int id = item.getItemId();

        switch( id ) {
            case R.id.nav_settings:
                executeAction( "sendToSettings" );
                break;
            case R.id.nav_shadow:
                executeAction( "sendToMainPage" );
                break;
            case R.id.nav_list:
                executeAction( "sendToList" );
                break;
            case R.id.nav_edit:
                executeAction( "sendToEdit" );
                break;
            case R.id.nav_play:
                executeAction( "sendToPlay" );
                break;
            case R.id.nav_logout:
                executeAction( "logout" );
                logout();
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Locking the drawer also hides its indicator, and unlocking shows it. The DRAWER element of
     * setUIGroupState does the same and can also open the drawer.
     */
    @JavascriptInterface
    @Deprecated
    public void lockDrawerMenu( final boolean lock ) {

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );

        tryOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( lock ) drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
                else       drawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );

                drawerToggle.setDrawerIndicatorEnabled(!lock);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Fills the drawer header with the email text, avatar thumbnail and background scene. Images
     * are decoded on the calling bridge thread and only the view updates are posted. A missing
     * file or an undecodable image leaves that view unchanged, and each part fails without
     * stopping the others.
     */
    @JavascriptInterface
    public void setDrawerAccount( final String email, final String imagePath, final String backgroundPath ) {

        if( email!=null ) {
            try {
                tryOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView emailTextView = (TextView) findViewById(R.id.nav_email);
                        if( emailTextView!=null ) {
                            emailTextView.setText(email);
                        }
                    }
                });
            } catch( Exception err ) {
                analytics.exception("Drawer email error: " + err.getMessage(), false);
                Crashlytics.logException(err);
            }
        }

        try {
            if( imagePath!=null ) {
                File file = fileSystem.resolve(imagePath);
                if (file.exists()) {
                    final Bitmap imageBmp = BitmapFactory.decodeFile( file.getAbsolutePath() );
                    if( imageBmp!=null ) {
                        tryOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imageView = (ImageView) findViewById(R.id.nav_thumbnail);
                                if( imageView!=null ) {
                                    imageView.setImageBitmap(imageBmp);
                                    imageView.setVisibility(View.VISIBLE);
                                    // The thumbnail takes its size from dimension resources once
                                    // it is made visible.
                                    imageView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.nav_image_height);
                                    imageView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.nav_image_width);
                                }
                            }
                        });
                    }
                }
            }
        }
        catch( Exception err ) {
            analytics.exception("Drawer image error: " + err.getMessage(), false);
            Console.log("[APP] Set drawer account avatar image to " + imagePath );
            Crashlytics.logException(err);
        }

        try {
            if( backgroundPath!=null ) {
                File file = fileSystem.resolve( backgroundPath );
                if( file!=null ) {
                    if( file.exists() ) {
                        final Bitmap imageBmp = BitmapFactory.decodeFile( file.getAbsolutePath() );
                        if( imageBmp!=null ) {
                            tryOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView backgroundView = (ImageView) findViewById(R.id.drawer_scene);
                                    if( backgroundView!=null )
                                        backgroundView.setImageBitmap(imageBmp);
                                }
                            });
                        }
                    }
                }
            }
        }
        catch( Exception err ) {
            analytics.exception("Drawer background error: " + err.getMessage(), false);
            Console.log("[APP] Set drawer account background to " + backgroundPath );
            Crashlytics.logException(err);
        }
    }

    /**
     * Runs the request on the UI thread and catches everything it throws, so a failing request is
     * logged or reported instead of crashing the app. IllegalStateException is only logged with
     * its stack; other throwables go to analytics and Crashlytics.
     */
    protected void tryOnUiThread( final Runnable request ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    request.run();
                }
                catch( Throwable e ) {
                    if( e instanceof IllegalStateException ) {

                        // Builds the stack trace with one frame per line for the error log.
                        StringBuffer buffer = new StringBuffer();
                        StackTraceElement[] elements = e.getStackTrace();
                        for( StackTraceElement element : elements ) {
                            buffer.append(element.toString());
                            buffer.append("\n");
                        }

                        Console.error( "UI Thread IllegalStateException : " + e.getMessage() + " at\n" + buffer.toString() );
                    }
                    else {
                        analytics.exception( "UI Thread " + e.getClass().getSimpleName() + " : " + e.getMessage(), false );
                        Crashlytics.logException(e);
                    }
                }
            }
        } );
    }

    /**
     * A mask of -1 has every bit set, so every element of the group is applied.
     */
    @JavascriptInterface
    public void setUIGroupState( final int group, final int itemState ) {
        setUIGroupState( group, itemState, -1 );
    }

    /**
     * Each element i of a group owns two bits of itemState at offset 2*i, giving a value from 0 to
     * 3, and only elements whose bits are set in mask are touched. Example: itemState 12 with mask
     * 12 in the Main group reaches only TOOLBAR (i=1), since the filter is 3<<2 = 12 and the value
     * is 12>>2 = 3.
     */
    @JavascriptInterface
    public void setUIGroupState( final int group, final int itemState, final int mask ) {
        Runnable uiTask = null;
        if     ( group==UI.Main.group ) {
            final int[] ids = UI.Main.ids;

            uiTask = new Runnable() {
                public void run() {

                    // Walks the elements from the highest index down. The special elements are
                    // handled first and skip the generic view code with continue.
                    for( int i=ids.length; --i>=0; ) {

                        int filter = UI.MaskOf(i);
                        if ((mask & filter) == 0)
                            continue;

                        int value = (itemState & filter) >> UI.OffsetOf(i);

                        // Toolbar values: 0 hides the bar, 1 or 2 show it over a white background
                        // made fully transparent, and 3 shows it over opaque white.
                        if( i==UI.Main.TOOLBAR ) {
                            ActionBar bar = getSupportActionBar();
                            if( value>0 ) {

                                ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                                if( value<3 ) {
                                    colorDrawable.setAlpha(0);
                                }
                                bar.setBackgroundDrawable( colorDrawable );
                                bar.show();
                            }
                            else {
                                bar.hide();
                            }
                            continue;
                        }
                        else if( i==UI.Main.DRAWER ) {
                            // Drawer values above 1 unlock the drawer and show the indicator, and
                            // 3 also opens it. Values 0 and 1 lock it closed.
                            final DrawerLayout drawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
                            drawerLayout.setDrawerLockMode( (value>1) ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED );

                            drawerToggle.setDrawerIndicatorEnabled( value>1 );
                            drawerToggle.syncState();

                            if( value>=3 ) {
                                View drawerView = findViewById(R.id.nav_view);
                                drawerLayout.openDrawer( drawerView );
                            }

                            continue;
                        }
                        else if (i == UI.Main.NFC) {
                            // An NFC value of 0 clears the NDEF push message. Other values change
                            // nothing here, because the message is set from setUIText.
                            if (value == 0) {
                                NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
                                if (mAdapter != null) {
                                    mAdapter.setNdefPushMessage(null, ShadowActivity.this);
                                }
                            }
                            continue;
                        }
                        else if( i==UI.Main.KEYBOARD ) {

                            // The keyboard element acts on the focused view. With no input manager
                            // or no focused view there is nothing to show or hide.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if( imm==null )
                                continue;

                            View view = getCurrentFocus();
                            if( view==null )
                                continue;

                            if( value>0 )
                                imm.showSoftInput( view, InputMethodManager.SHOW_FORCED );
                            else
                                imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
                            continue;
                        }
                        else if( i==UI.Main.LOGIN ) {
                            // A login value above 0 creates the LoginFragment once and adds it to
                            // mainLayout if it is not already added; commitAllowingStateLoss lets
                            // this run even after state was saved. A value of 0 removes it.
                            // Control then reaches the generic code, which stops at the -1 id.
                            if( value > 0 ) {
                                if( loginFragment==null ) {
                                    loginFragment = LoginFragment.newInstance( javascript );
                                }
                                loginFragment.setArguments( getIntent().getExtras() );
                                if( !loginFragment.isAdded() ) {
                                    try {
                                        getSupportFragmentManager().beginTransaction().add(R.id.mainLayout, loginFragment).commitAllowingStateLoss();
                                    } catch( Exception err ) {
                                        Console.error("Failed to add login fragment : " + err.toString());
                                    }
                                }
                            }
                            else if( loginFragment!=null && loginFragment.isAdded() ) {
                                getSupportFragmentManager().beginTransaction().remove( loginFragment ).commitAllowingStateLoss();
                            }
                        }

                        // Elements without a view id stop here.
                        if (ids[i] < 0)
                            continue;

                        View itemView = findViewById(ids[i]);
                        if (itemView == null) {
                            Console.log("[APP] No View for " + i);
                            continue;
                        }

                        // Generic rule: a view is enabled when the value is above 1 and visible
                        // when it is above 0.
                        itemView.setEnabled(value>1);

                        // For the overlay, a value of 1 shows it without touch input, while 2 or 3
                        // also make it touchable.
                        if( i==UI.Main.OVERLAYWEBVIEW && value>0 ) {
                            ((OverlayWebView)itemView).touchable = value>1;
                            if( "jordan".equals(BuildConfig.FLAVOR) ) {
                                Console.log("[APP] change overlay itemState to " + value );
                            }
                        }

                        // A value of 3 on either WebView also forces it visible and gives it
                        // focus, which keyboard input needs.
                        if( (i==UI.Main.OVERLAYWEBVIEW || i==UI.Main.WEBVIEW) && value>=3) {
                            itemView.setVisibility( View.VISIBLE );
                            itemView.requestFocus( View.FOCUS_DOWN );
                        }

                        int visibility = value>0?View.VISIBLE:View.INVISIBLE;

                        // Nothing more happens when visibility is unchanged, so the GL surface is
                        // paused or resumed only when its visibility really changes.
                        if( visibility==itemView.getVisibility() ) {
                            continue;
                        }

                        if( i==UI.Main.SPLASH ) {
                            Console.log("[APP] " + (value>0 ? "Showing" : "Hiding") + " splash!");
                        }
                        else if( i== UI.Main.GLWIDGET ) {
                            // Showing the GL view shrinks the main WebView to wrap its content,
                            // and hiding it lets the WebView fill the parent. The surface and
                            // renderer follow the view's visibility unless the activity is
                            // stopped, in which case onResume resumes them later.
                            View view = findViewById(R.id.webView);
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)( view.getLayoutParams() );
                            params.height = value>0 ? RelativeLayout.LayoutParams.WRAP_CONTENT : RelativeLayout.LayoutParams.MATCH_PARENT;
                            view.setLayoutParams( params );

                            if( !paused ) {
                                if (value > 0) {
                                    Console.log("[GL] Resumed");
                                    ((GLSurfaceView) itemView).onResume();
                                    if (glRenderer != null)
                                        glRenderer.pause(false);
                                } else {
                                    Console.log("[GL] Paused");
                                    ((GLSurfaceView) itemView).onPause();
                                    if (glRenderer != null)
                                        glRenderer.pause(true);
                                }
                            }
                        }

                        itemView.setVisibility( visibility );
                    }

                    // Overlay position and size are reapplied after every Main group update.
                    setOverlayMargins();
                }
            };
        }
        else if( group==UI.Drawer.group ) {
            // Drawer group: each menu item shows when its value is above 0, is enabled above 1 and
            // becomes the checked item at 3. Ids of -1 find no item and are skipped.
            Console.log("CHANGE UI ELEMENT DRAWER");
            final int[] ids = UI.Drawer.ids;
            uiTask = new Runnable() {
                public void run() {

                    NavigationView drawer = (NavigationView) findViewById( R.id.nav_view );
                    Menu menu = drawer.getMenu();
                    Console.log( menu );

                    for( int i=ids.length; --i>=0; ) {
                        int filter = UI.MaskOf(i);
                        if( (mask & filter)==0 )
                            continue;

                        final int value = (itemState & filter)>>UI.OffsetOf(i);
                        MenuItem item = menu.findItem( ids[i] );
                        if( item==null )
                            continue;

                        item.setVisible( value>0 );
                        item.setEnabled( value>1 );
                        if( value==3 )
                            drawer.setCheckedItem( ids[i] );
                    }
                }
            };
        }
        else if( group==UI.Icons.group ) {
            // Icons group: BACK toggles the home-as-up arrow, and turning it off restores the
            // drawer indicator. The other icons use the options menu saved by onCreateOptionsMenu,
            // so they need that menu to exist. Value 1 shows an icon disabled at alpha 0x7e; 2 and
            // 3 show it enabled at full alpha.
            final int[] ids = UI.Icons.ids;

            uiTask = new Runnable() {
                public void run() {
                    for( int i=ids.length; --i>=0; ) {
                        int filter = UI.MaskOf(i);
                        if( (mask & filter)==0 )
                            continue;

                        int value = (itemState & filter)>>UI.OffsetOf(i);
                        if( i==UI.Icons.BACK ) {
                            ActionBar bar = getSupportActionBar();
                            bar.setDisplayHomeAsUpEnabled( value>0 );
                            bar.setHomeButtonEnabled( value>0 );

                            if( value==0 ) {
                                drawerToggle.setDrawerIndicatorEnabled(true);
                                drawerToggle.syncState();

                            }
                            continue;
                        }

                        MenuItem item = menu.findItem( ids[i] );
                        if( item==null )
                            continue;

                        item.setVisible( value>0 );
                        item.setEnabled( value>1 );
                        item.getIcon().setAlpha( value==1 ? 0x7e : 0xFF );
                    }
                }
            };
        }

        if( uiTask!=null ) {
            tryOnUiThread(uiTask);
        }
    }


    /**
     * Focuses the overlay WebView and toggles the soft keyboard, so a second call can hide the
     * keyboard again.
     */
    @JavascriptInterface
    @Deprecated
    public void focusOverlay() {
        tryOnUiThread(new Runnable() {
            @Override
            public void run() {
                // focus overlay webview
                findViewById( R.id.overlayWebview ).requestFocus( View.FOCUS_DOWN );

                // Toggle the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY );
            }
        });
    }


    /**
     * Apps found in onCreate whose send filter names application/x-shadow-avatar exactly. The page
     * reads them through getCompatibleAppCount and getCompatibleApp.
     */
    private final ArrayList<CompatibleApp> compatibleApps = new ArrayList<>();

    /**
     * Snapshot of one matching activity: its display label, activity class and package, with
     * getters open to the bridge.
     */
    @SuppressWarnings("WeakerAccess")
    public static class CompatibleApp {

        public final String   label;
        public final String   className;
        public final String   packageName;

        public CompatibleApp( PackageManager pm, ActivityInfo info ) {
            label        = pm.getApplicationLabel( info.applicationInfo ).toString();
            className    = info.name;
            packageName  = info.packageName;
        }


        @JavascriptInterface
        public String getLabel() {
            return label;
        }

        @JavascriptInterface
        public String getPackageName() {
            return packageName;
        }

        @JavascriptInterface
        public String getClassName() {
            return className;
        }
    }


    @SuppressWarnings("unused")
    @JavascriptInterface
    public int getCompatibleAppCount() {
        return compatibleApps.size();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public Object getCompatibleApp(int index) {
        // An index out of range returns null instead of throwing.
        return (index>=0 && index<compatibleApps.size()) ? compatibleApps.get(index) : null;
    }
//</editor-fold>

    @JavascriptInterface
    public void setUIText( int flag, String text ) {
        Console.log("host.setUIText(flag, title) should not be called anymore. title is "+text);

        // Only a single-bit flag matches. Its bit index i selects oldToNew[i], which encodes
        // group*100+element. Example: SPLASH (1<<20) gives oldToNew[20] = 0, which is group 0,
        // element 0, the Main splash. Combined flags match no index and do nothing, and -1 entries
        // are skipped.
        for( int i=UI.oldToNew.length; --i>=0; ) {
            if( (1<<i)==flag ) {
                int newId = UI.oldToNew[i];
                if( newId>=0 )
                    setUIText( newId/100, newId%100, text );
            }
        }
    }
    /**
     * Only some elements react to text: drawer items get a title, the toolbar a title or its logo,
     * the splash a label, the overlay a page to load and NFC a URI to push. Any other element does
     * nothing.
     */
    @JavascriptInterface
    public void setUIText( final int group, final int element, final String text ) {
        Runnable uiRunnable = null;
        if( group==UI.Drawer.group ) {
            uiRunnable = new Runnable() {
                public void run() {
                    NavigationView drawerView = (NavigationView) findViewById(R.id.nav_view);
                    Menu drawer = drawerView.getMenu();

                    MenuItem item = drawer.findItem( UI.Drawer.ids[element] );
                    if( item!=null )
                        item.setTitle( text );
                }
            };
        }
        else if( group==UI.Main.group ) {

            // NFC is set on the calling thread, not through tryOnUiThread. Non-empty text becomes
            // a single URI record to push, and empty or null text clears the message.
            if( element == UI.Main.NFC ) {
                NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
                if( mAdapter!=null ) {
                    mAdapter.setNdefPushMessage(text!=null && text.length()>0 ?
                        new NdefMessage( new NdefRecord[]{ NdefRecord.createUri(text) } ) : null, this);
                }
            }

            if( element==UI.Main.TOOLBAR ) {
                uiRunnable = new Runnable() {
                    public void run() {
                        // Non-empty text becomes the title and hides the logo. Empty or null text
                        // restores the logo and shows no title.
                        boolean found = (text!=null && text.length()>0);

                        ActionBar actionBar = getSupportActionBar();
                        actionBar.setDisplayUseLogoEnabled( !found );
                        actionBar.setDisplayShowTitleEnabled( found );
                        actionBar.setWindowTitle(found ? text : "");

                        if( !found ) {
                            actionBar.setLogo(R.mipmap.logotype);
                        }
                    }
                };
            }
            else if( element==UI.Main.SPLASH ) {
                uiRunnable = new Runnable() {
                    public void run() {
                        TextView splashText = (TextView) findViewById(R.id.splash_text);
                        if (splashText != null)
                            splashText.setText(text);
                    }
                };
            }
            else if( element==UI.Main.OVERLAYWEBVIEW ) {

                // Overlay text is a page path. Empty text loads about:blank, which onPageFinished
                // skips. With a live URL, a trailing .html file name is cut off and the path is
                // appended with exactly one slash; otherwise the path is resolved to a local file.
                // Example: <base>/Index.html with overlay.html gives <base>/overlay.html.
                tryOnUiThread(new Runnable() {
                    public void run() {
                        WebView overlayWebView = (WebView) findViewById(R.id.overlayWebview);
                        String liveUrl = Shadow.getLiveUrl();
                        if( text.equals("") ) {
                            javascriptOverlay.load("about:blank");
                        }
                        else if( liveUrl!=null ) {
                            if( liveUrl.toLowerCase().endsWith(".html") ) {
                                int index = liveUrl.lastIndexOf('/');
                                liveUrl = liveUrl.substring(0, index);
                            }
                            if( !liveUrl.endsWith("/") && !text.startsWith("/") ) {
                                liveUrl = liveUrl + "/";
                            }
                            String url = liveUrl + text;

                            Console.log("[OVERLAY] Live Url : " + url);
                            javascriptOverlay.load( url );
                        }
                        else {
                            File file = fileSystem.resolve(text);
                            javascriptOverlay.load("file://" + file.getAbsolutePath());
                        }
                    }
                });
            }
        }

        if( uiRunnable!=null ) {
            tryOnUiThread(uiRunnable);
        }
    }



    /**
     * Overlay margins are stored and applied on the UI thread, and setOverlayMargins uses them as
     * pixels. GL margins go straight to the renderer from the calling thread.
     */
    @JavascriptInterface
    public void setUIMargin(final int group, final int element, final float top, final float right, final float bottom, final float left ) {
        if( group==UI.Main.group ) {
            if( element==UI.Main.OVERLAYWEBVIEW ) {
                tryOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        overlayMarginTop    = top;
                        overlayMarginBottom = bottom;
                        overlayMarginLeft   = left;
                        overlayMarginRight  = right;
                        setOverlayMargins();
                    }
                });
            }
            else if( element==UI.Main.GLWIDGET ) {
                glRenderer.setMargin( top, right, bottom, left );
            }
        }
    }

    /**
     * Puts the overlay at the left and top margins and sizes it to the usable screen minus both
     * margin pairs. Usable height is the real display height less the status bar, and less the
     * navigation bar when the device has neither a permanent menu key nor a back key. Example:
     * 1920 high, navbar 126, status bar 63, margins 100 and 200 give 1431.
     */
    private void setOverlayMargins() {
        WebView overlayWebView = (WebView) findViewById(R.id.overlayWebview);

        // calculate the usable screen size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int screenWidth  = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        boolean hasMenuKey = ViewConfiguration.get(getBaseContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
        if (!hasMenuKey && !hasBackKey) {
            int navbarHeight = getNavigationBarHeight();
            screenHeight -= navbarHeight;
        }

        screenHeight -= getStatusBarHeight();

        overlayWebView.setY( overlayMarginTop  );
        overlayWebView.setX( overlayMarginLeft );
        overlayWebView.getLayoutParams().height = screenHeight - (int)(overlayMarginTop + overlayMarginBottom);
        overlayWebView.getLayoutParams().width  = screenWidth  - (int)(overlayMarginLeft + overlayMarginRight );

        overlayWebView.requestLayout();

        if( "jordan".equals( BuildConfig.FLAVOR ) ) {
            Console.log("Overlay position: ( " + overlayWebView.getX() + ", " + overlayWebView.getY() + " ), dimensions : ( " + overlayWebView.getLayoutParams().width + ", " + overlayWebView.getLayoutParams().height + " )");
        }
    }

    /**
     * Returns pixel heights: the theme's action bar size for the toolbar, or 0 if that attribute
     * does not resolve, and the measured heights for the two surfaces. Anything else returns 0, as
     * do measurements taken before the first layout.
     */
    @JavascriptInterface
    public int getUIHeight( final int group, final int element ) {
        if( group==UI.Main.group ) {
            if (element == UI.Main.TOOLBAR) {
                TypedValue tv = new TypedValue();
                if( getTheme().resolveAttribute( R.attr.actionBarSize, tv, true ) )
                    return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else if (element == UI.Main.WEBVIEW)
                return ((WebView) findViewById(R.id.webView)).getMeasuredHeight();
            else if (element == UI.Main.GLWIDGET)
                return ((GLSurfaceView) findViewById(R.id.glView)).getMeasuredHeight();
        }
        return 0;
    }

    /**
     * A null packageName opens a chooser, the token email sends an email-typed intent without a
     * package, and any other package is targeted directly. A package with no launch intent records
     * an uninstalled event and opens its store details page instead.
     */
    @JavascriptInterface
    public void shareLink( String packageName, String link ) {
        Console.log("[APP] Share " + link + " on " + packageName);

        if( packageName!=null && !packageName.equals("email") ) {
            if( getPackageManager().getLaunchIntentForPackage(packageName)==null ) {
                analytics.event("share", "uninstalled:" + packageName);
                Console.log("[APP] Client does not have " + packageName);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                return;
            }
        }

        Intent shareLink = new Intent();
        shareLink.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        shareLink.setAction(Intent.ACTION_SEND);
        shareLink.setType("text/plain");
        shareLink.putExtra(Intent.EXTRA_TEXT, link);

        if( packageName==null ) {
            startActivity( Intent.createChooser( shareLink, null) );
            analytics.event("share", "link:selector");
        }
        else {
            if( packageName.equals("email") ) {
                shareLink.setType("vnd.android.cursor.item/email");
                startActivity(shareLink);
            }
            else {
                shareLink.setPackage( packageName );
                startActivity(shareLink);
            }

            analytics.event("share", "link:" + packageName );
        }
    }

    /**
     * Shares the copy at Downloads/Shadow/fileName.type. If it is missing, copyToStorage copies it
     * from the page path eventTitle and deletes the source. A null packageName opens a chooser
     * titled shareTitle; otherwise the package must have a launch intent, or its store page opens.
     */
    @JavascriptInterface
    public void shareFile( String type, String packageName, String fileName, String eventTitle, String shareTitle, String subject, String extras ) {

        Console.log("[APP] Share file " + fileName + " to " + packageName);

        PackageManager pm = null;
        if( packageName!=null )
            pm = getPackageManager();

        Intent shareLink = pm!=null ? pm.getLaunchIntentForPackage( packageName ) : null;
        if( shareLink==null && packageName!=null ) {
            analytics.event("share", "uninstalled:" + packageName );
            Console.log("[APP] Client does not have " + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            return;
        }

        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Shadow/" + fileName + "." + type;
        File file = new File(filePath);
        if(!file.exists()) {
            Console.log("TODO : try to share file without copying it using FileProvider");
            Console.log("File doesn't exist in public directory, create it");
            file = copyToStorage( fileName, eventTitle, type, null, true );
        }

        if( file==null ) {
            Console.log("[APP] Impossible to create file " + filePath);
            return;
        }

        Console.log("[APP] File available, open " + packageName);

        // The MIME type defaults to mp4 and switches to avi or gif when that extension appears
        // anywhere in the path. The type argument only shapes the file name.
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( "mp4" );
        if (file.getAbsolutePath().indexOf( ".avi" ) != -1) {
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( "avi" );
        } else if (file.getAbsolutePath().indexOf( ".gif" ) != -1) {
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( "gif" );
        }

        shareLink = new Intent();
        shareLink.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        shareLink.setAction( Intent.ACTION_SEND );
        shareLink.putExtra( Intent.EXTRA_SUBJECT,  subject );
        shareLink.setType( contentType );
        shareLink.putExtra( android.content.Intent.EXTRA_TEXT, extras );
        shareLink.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        shareLink.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( file ) );

        if( packageName==null ) {
            analytics.event("share", contentType + ":selector");
            startActivity( Intent.createChooser( shareLink, shareTitle ) );
        }
        else {
            analytics.event("share", contentType + ":" + packageName );
            shareLink.setPackage( packageName );
            startActivity( shareLink );
        }
    }


    /**
     * Same as the five-argument form, without deleting the source.
     */
    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface @Deprecated
    public File copyToStorage( String file, String eventTitle, String fileExtension, String toastString ) {
        return copyToStorage( file, eventTitle, fileExtension, toastString, false );
    }
    /**
     * eventTitle is the source page path and file is the target name. The page file is copied into
     * Downloads/Shadow as file.fileExtension. On failure the page gets shareError; on success an
     * optional toast shows, and the source is deleted when deleteSource is true. Returns the new
     * file, or null.
     */
    @JavascriptInterface
    public File copyToStorage( String file, String eventTitle, String fileExtension, String toastString, boolean deleteSource ) {

        Console.log("[APP] User required to copy " + eventTitle + "/" + file + fileExtension + " to download folder");
        File fileCreated = copyFile( eventTitle, "/Shadow", file + "." + fileExtension);

        if( fileCreated==null ) {
            executeAction("shareError");
        }
        else if( toastString!=null ) {
            showToast( toastString, true );
        }

        if( fileCreated!=null && deleteSource ) {
            fileSystem.resolve( eventTitle ).delete();
        }

        return fileCreated;
    }


    /**
     * The copy always goes to Downloads/Shadow; targetDirectory appears only in the log. After
     * copying, the file is registered with MediaStore by its path, in the video table for video
     * MIME types and in the images table otherwise, including unknown extensions. Returns null
     * when the source is not a file or any step throws.
     */
    protected File copyFile( String sourceFile, String targetDirectory, String targetFile ) {

        Console.log("[APP] copy " + sourceFile + " to " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + targetDirectory + "/" + targetFile );
        File inputFile = fileSystem.resolve( sourceFile );
        if( !inputFile.isFile() ) {
            Console.log("[APP] Could not find " + inputFile.getAbsolutePath());
            Crashlytics.logException(new Exception("missing file"));
            showToast("shareError", false);
            return null;
        }

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Shadow" );
        File outputFile = new File(directory, targetFile );

        try {
            if(!directory.exists()) {
                directory.mkdirs();
            }

            FileSystem.copy( inputFile, outputFile );

            String mimeType = "";
            int index = targetFile.lastIndexOf( '.' );
            if( index>=0 ) {
                String ext = targetFile.substring(index + 1);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                Console.log("[APP] Mime Type for " + ext + " is " + mimeType);
            }
            else {
                Console.log("[APP] No extension for " + targetFile);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

            if( mimeType!=null && mimeType.startsWith("video/") )
                getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            else
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            return outputFile;

        } catch (Exception e) {
            analytics.exception("File copy: " + e.getMessage(), false);
            Console.log(inputFile.getAbsolutePath());
            Console.log(outputFile.getAbsolutePath());
            Crashlytics.logException(e);
        }

        return null;
    }

    @JavascriptInterface
    public void setStatusbarColor( final String color ) {

        tryOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null color uses opaque light grey. parseColor throws on a malformed string,
                // which tryOnUiThread catches and reports. The status bar color applies only from
                // Lollipop on.
                int colorInt = 0xFFCCCCCC;
                if( color!=null )
                    colorInt = Color.parseColor(color);

                if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ) {
                    Window window = getWindow();
                    window.setStatusBarColor( colorInt );
                }
            }
        });
    }

    @JavascriptInterface
    public void showToast( final String message, final boolean longDuration ) {

        // Each call creates a new toast and keeps it in the field. The message text is centered
        // when the toast layout has a message view.
        toast = Toast.makeText( this.getApplicationContext(), message, (longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT) );

        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        if( tv!=null )
            tv.setGravity(Gravity.CENTER);
        toast.show();
    }

    @JavascriptInterface
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public void startApp( final String packageName ) {
        Console.log("[APP] Launch app " + packageName );
        // With no launch intent the app counts as not installed, and its store details page opens
        // instead.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage( packageName );
        if( launchIntent !=null ) {
            launchIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( launchIntent );
        } else {
            // If application is not installed take user to the store page
            startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Builds an intent and starts it for a result, returning an ActivityOperation that
     * onActivityResult completes. Returns null and starts nothing when packageName has no launch
     * intent. With both names the intent targets one activity; with packageName alone, resolution
     * is limited to that package.
     */
    @JavascriptInterface
    public Object _startActivity( String action, String packageName, String className, String dataString, String type, String extras, String extraStreamPath, String chooserTitle ) {

        Console.log("[APP] Action : " + action );

        // No FLAG_ACTIVITY_NEW_TASK: a request for a result started in a new task is cancelled at once.
        Intent intent = new Intent( action );

        if( packageName!=null ) {
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage( packageName );
            if( launchIntent==null ) {
                return null;
            }

            if( className!=null )
                intent.setClassName( packageName, className );
            else
                intent.setPackage( packageName );
        }

        // A relative data string is a page path. It becomes a FileProvider content URI when it
        // names a file and is dropped otherwise; absolute URIs pass through unchanged.
        Uri dataUri = null;
        if( dataString!=null ) {
            dataUri = Uri.parse(dataString);
            if( dataUri.isRelative() ) {
                File file = fileSystem.resolve(dataString);
                if( file.isFile() ) {
                    dataUri = FileProvider.getUriForFile( this, Shadow.getFileProviderAuthority(), file );
                }
                else {
                    dataUri = null;
                }
            }
        }

        // setDataAndType keeps data and type together, since setType alone would clear the data.
        // With no usable data, only the type is set.
        if( dataUri != null ) {
            Console.log("[APP] Data Uri : " + dataUri.toString());
            intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
            intent.setDataAndType(dataUri, type);
        }
        else if( type!=null ) {
            intent.setType( type );
        }

        // Extras arrive as a JSON object. Integer values become int extras, other numbers such as
        // Long and Double become float extras, and everything else becomes a string extra. A
        // string that parses as an absolute content URI also gets a read grant for packageName. A
        // parse error stops the remaining extras, but the intent still starts.
        if( extras!=null ) {
            try {
                JSONObject result = new JSONObject( extras );
                Iterator<String> i = result.keys();
                while( i.hasNext() ) {
                    String key = i.next();
                    Object value = result.get( key );
                    Console.log("[APP] Extra : " + key + " = " + value.toString());
                    if( value instanceof Integer ) {
                        intent.putExtra(key, ((Integer) value).intValue() );
                    }
                    else if( value instanceof Number ) {
                        intent.putExtra(key, ((Number) value).floatValue() );
                    }
                    else {
                        String extraString = value.toString();
                        Uri uri = Uri.parse( extraString );
                        if( packageName!=null && uri!=null && uri.isAbsolute() && uri.getScheme().equals("content") ) {
                            getApplicationContext().grantUriPermission( packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        }
                        intent.putExtra(key, extraString );
                    }
                }
            }
            catch( Exception e ) {
                Console.log("[APP] Extras error : " + e.getMessage());
            }
        }

        // The stream path follows the same rule as the data string: a relative path becomes a
        // FileProvider URI or is dropped.
        if( extraStreamPath!=null ) {
            Uri streamUri = null;

            streamUri = Uri.parse(extraStreamPath);
            if( streamUri.isRelative() ) {
                File file = fileSystem.resolve(extraStreamPath);
                if( file.isFile() ) {
                    streamUri = FileProvider.getUriForFile( this, Shadow.getFileProviderAuthority(), file );
                }
                else {
                    streamUri = null;
                }
            }

            if( streamUri!=null ) {
                Console.log("[APP] Extra Stream Uri : " + streamUri.toString());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            }
        }

        // The operation is registered before the intent starts so its request code is known. A
        // chooser title wraps the intent, and the result still arrives under the same code.
        ActivityOperation operation = newActivityOperation();
        if( chooserTitle!=null ) {
            intent = Intent.createChooser( intent, chooserTitle );
        }
        startActivityForResult( intent, operation.requestCode );

        return operation;
    }


    @JavascriptInterface
    public void vibrate( int duration ) {
        ((Vibrator)getSystemService( Context.VIBRATOR_SERVICE )).vibrate(duration);
    }


    /**
     * Falls back once to the referrer that Receiver stored. The string is consumed and stays in
     * requiredUri until clearRequiredPage.
     */
    private Uri getRequiredUri() {
        if( requiredUri==null ) {
            if( Receiver.referrerString !=null ) {
                requiredUri = Uri.parse( Receiver.referrerString );
                Console.log( "[APP] Got required URI from Referrer. Required page is " + requiredUri.getPath() );
                Receiver.referrerString = null;
            }
        }
        return requiredUri;
    }

    /**
     * Path of the pending deep link, or null when there is none.
     */
    @JavascriptInterface
    public String getRequiredPage() {

        Uri uri = getRequiredUri();
        if( uri==null ) {
            return null;
        }

        return uri.getPath();
    }

    /**
     * Query parameter of the pending link. Returns null when there is no link or no such
     * parameter.
     */
    @JavascriptInterface
    public String getRequiredParam( String name ) {

        Uri uri = getRequiredUri();
        if( uri==null ) {
            return null;
        }

        return uri.getQueryParameter(name);
    }

    @JavascriptInterface
    public void clearRequiredPage() {

        Console.log( "[APP] Clearing required page." );
        requiredUri = null;
        // Replacing the intent with a VIEW that has no data makes the next onResume reset
        // requiredUri to null instead of restoring the old link.
        setIntent( new Intent(Intent.ACTION_VIEW) );
    }

    @JavascriptInterface
    public void setLanguage( final String lang ) {

        Console.log( "[APP] Change language to " + lang );
        tryOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Changes the process default locale and updates the base context's resource
                // configuration.
                Locale locale = new Locale( lang );
                Locale.setDefault( locale );
                Configuration config = getBaseContext().getResources().getConfiguration();
                config.setLocale( locale );

                getBaseContext().getResources().updateConfiguration( config,
                    getBaseContext().getResources().getDisplayMetrics());
            }
        });
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; otherwise the page handles it.
        if(drawer.isDrawerOpen( GravityCompat.START )) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            executeAction("back");
        }
    }

    @JavascriptInterface
    public void exit() {
        finish();
    }

    /**
     * Forwards a partner login button tap to the LoginFragment, if one has been created.
     */
    @JavascriptInterface
    public void loginButtonClick( final String partner ) {

        Console.log( "[APP] Click on " + partner + " login button" );
        tryOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( loginFragment!=null ) {
                    loginFragment.clickButton( partner );
                }
            }
        });
    }


    /**
     * Reads the platform dimension by name, returning 0 when that resource is absent.
     */
    public int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    @JavascriptInterface
    @Deprecated
    public int getAppHeight() {
        return getAppHeight(true);
    }

    /**
     * Usable height for the page: the real display height less the navigation bar (on devices with
     * neither a menu key nor a back key) and the status bar. The action bar is also subtracted
     * when it is showing and assumeActionBarIsShowing is true. When the bar reports a height of 0,
     * a fixed 168 pixels is taken off instead.
     */
    @JavascriptInterface
    @Deprecated
    public int getAppHeight(boolean assumeActionBarIsShowing) {

        // calculate the usable screen height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int displayHeight = metrics.heightPixels;
        boolean hasMenuKey = ViewConfiguration.get(getBaseContext()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
        if (!hasMenuKey && !hasBackKey) {
            int navbarHeight = getNavigationBarHeight();
            displayHeight -= navbarHeight;
        }

        int statusBarHeight = getStatusBarHeight();
        displayHeight -= statusBarHeight;

        // remove the toolbar height
        if( getSupportActionBar().isShowing() && assumeActionBarIsShowing ) {
            if( getSupportActionBar().getHeight() != 0 )
                displayHeight -= getSupportActionBar().getHeight();
            else {
                displayHeight -= 168;
            }
        }

        return displayHeight;
    }

//<editor-fold desc="Interface for account management">
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Logs the LoginFragment out if one exists, and clears the email and thumbnail in the drawer
     * header.
     */
    @JavascriptInterface
    public void logout() {
        Console.log("[APP] Logout");

        if( loginFragment!=null ) {
            loginFragment.logout();
        }

        tryOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextView emailTextView = (TextView) findViewById(R.id.nav_email);
                if( emailTextView!=null ) {
                    emailTextView.setText( null );
                }
                ImageView imageView = (ImageView) findViewById(R.id.nav_thumbnail);
                if( imageView!=null ) {
                    imageView.setImageBitmap(null);
                }
            }
        });
    }
//</editor-fold>

//<editor-fold desc="Interface for analytics">
    @JavascriptInterface
    public void analyticScreen( String screen ) {
        analytics.screen( screen );
    }

    @JavascriptInterface
    public void analyticEvent( String category, String event ) {

        // The event may carry a label after its first colon, so tap:share becomes event tap with
        // label share. A colon at index 0 is not split.
        int index = event.indexOf(':');
        if( index>0 ) {
            analyticEvent(category, event.substring(0, index), event.substring(index+1), null);
        } else {
            analyticEvent( category, event, null, null );
        }
    }
    @JavascriptInterface
    public void analyticEvent( String category, String event, String label ) {
        analyticEvent( category, event, label, null );
    }
    @JavascriptInterface
    public void analyticEvent( String category, String event, String label, int value ) {
        // The int value is boxed as a Long for the private overload.
        analyticEvent( category, event, label, new Long(value) );
    }

    /**
     * A login/account event with a label is not sent as an event. Instead its label is parsed as
     * JSON, and the id becomes both the analytics user id and the Crashlytics identifier.
     * Malformed JSON or a missing id is ignored without a report. All other events go to analytics
     * with their optional label and value.
     */
    private void analyticEvent( String category, String event, String label, Long value ) {
        if( category.equals( "login" ) && event.equals( "account" ) && label!=null ) {
            // Extract the account_id out of the login json to use it to
            // set the analytics user id and crashlytics user identifier
            try {
                JSONObject json = new JSONObject( label );
                String accountId = json.getString("id");
                analytics.setUserId( accountId );
                Crashlytics.setUserIdentifier( accountId );
            } catch( JSONException je ) {
            }
        } else {
            analytics.event( category, event, label, value );
        }
    }

    @JavascriptInterface
    public void analyticException( String description, boolean fatal ) {
        // Each page exception is reported twice: to analytics, and to Crashlytics as a new
        // Exception carrying the description.
        analytics.exception( description, fatal );
        Crashlytics.logException( new Exception(description) );
    }
//</editor-fold>

    @JavascriptInterface
    public String getConnectionStatus() {

        // Returns none when offline, good on a Wi-Fi network, and unknown for any other connection
        // type.
        if( Shadow.isOffline(this) )
            return "none";

        ConnectivityManager cm = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cm!=null ) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if( ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI ) {
                return "good";
            }
        }

        return "unknown";
    }

    /**
     * Runs a named page function in the given WebView and returns an operation completed with its
     * JSON-encoded return value. params is inserted as raw JavaScript argument text, not quoted,
     * so it must already be valid source. function is inserted both as code and inside the log
     * strings.
     */
    private Object   executeInWebView(final Javascript javascript, final String function, final String params           ) {

        final Javascript.Operation result = new Javascript.Operation();
        Runnable inUiThread = new Runnable() {
            @Override
            public void run() {

                String script = "";
                script += "(function() { ";
                script += "if(typeof(" + function + ") == \"function\") try { ";
                script += "  return " + function + ( (params!=null) ? ("(" + params + ");"): "();" );
                script += "} catch(err) { console.log('Execution of " + function + " failed : ' + err + ' at ' + err.stack);  }";
                script += "else console.log('Cannot execute " + function + " : not a function'); ";
                script += "})();";

                // evaluateJavascript delivers the return value as JSON text. A missing function,
                // or one that throws, returns undefined, which arrives as the text null.
                javascript.webView.evaluateJavascript( script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue( String s ) {
                        Javascript.emit( result, "complete", new Javascript.Script(s) );
                    }
                });
            }
        };
        // Posted to the WebView's thread because evaluateJavascript must run there. The operation
        // is returned to the caller at once and completes later.
        javascript.webView.postDelayed( inUiThread, 10 );

        return result;
    }

    @JavascriptInterface
    public Object _execute( final String function, final String params ) {
        return executeInWebView( javascript, function, params );
    }

    @JavascriptInterface
    public Object _overlayExecute( final String function, final String params ) {
        return executeInWebView( javascriptOverlay, function, params );
    }

    /**
     * Renders the overlay WebView into a PNG at path, optionally watermarked, and returns the
     * WorkerThread as the operation. A width or height of 0 or less uses the overlay's own size.
     * Parent directories are created first.
     */
    @JavascriptInterface
    public Object _writeOverlayScreenshot( String path, final int w, final int h, boolean watermark ) {

        Console.log( "Generate Overlay screenshot" );
        final WebView overlayWebview = (WebView)findViewById(R.id.overlayWebview);
        final File destination = fileSystem.resolve(path);
        File directory = destination.getParentFile();
        if( !directory.exists() ) {
            directory.mkdirs();
        }

        final WorkerThread writeScreenshot = new WorkerThread() {
            @Override
            protected String execute() throws Exception {
                int width  = w>0 ? w : overlayWebview.getWidth();
                int height = h>0 ? h : overlayWebview.getHeight();
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);

                int ow = overlayWebview.getWidth();
                int oh = overlayWebview.getHeight();
                Console.log("overlay size " + ow + " x " + oh );
                if( ow>0 && oh>0 ) {

                    Console.log("imma gonna draw your caption" );
                    Bitmap ob = Bitmap.createBitmap( ow, oh, Bitmap.Config.ARGB_8888 );
                    Canvas oc = new Canvas(ob);
                    overlayWebview.draw(oc);

                    Rect oRect = new Rect(0, 0, ow, oh);
                    Rect rect = new Rect(0, 0, width, height);
                    // Fits the overlay inside the target while keeping its aspect ratio. Example:
                    // for a 1000x1000 target and a 500x250 overlay, 1000*500 > 1000*250, so the
                    // drawn height is 1000*250/500 = 500 with top 250 and bottom 750, centered
                    // with bars above and below.
                    if( height*ow > width*oh ) {
                        Console.log("wider than high" );
                        // letterbox vertically
                        rect.top = (height-(width * oh / ow))/2;
                        rect.bottom -= rect.top;
                    } else {
                        Console.log("higher than wide" );
                        // letterbox horizontally
                        rect.left = (width-(height * ow / oh))/2;
                        rect.right -= rect.left;
                    }

                    Console.log( oRect );
                    Console.log( rect );

                    Console.log("draw draw draw !");
                    c.drawBitmap( ob, oRect, rect, null );
                }

                if( watermark ) {
                    try {
                        Bitmap wb = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
                        Rect wRect = new Rect(0, 0, wb.getWidth(), wb.getHeight());
                        Rect wdest = new Rect(0, 0, width, height);

                        // The watermark is scaled to the full width or the full height, whichever
                        // fits, and anchored to the bottom-right corner. Example: for a 1000x1000
                        // target and a 200x50 watermark, 200*1000 > 50*1000, so it spans the full
                        // width from top 1000-1000*50/200 = 750 down to the bottom.
                        if( wb.getWidth()*height > wb.getHeight()*width ) {
                            wdest.top = height-(width * wb.getHeight() / wb.getWidth());
                        } else {
                            wdest.left = width-(height * wb.getWidth() / wb.getHeight());
                        }

                        c.drawBitmap(wb, wRect, wdest, null);
                    }
                    catch( Exception e ) {
                        // A missing or failing watermark leaves the screenshot without one.
                        Console.log("watermark fail");
                    }
                }


                // Written as PNG, a lossless format that ignores the quality value.
                try (FileOutputStream out = new FileOutputStream(destination.getAbsolutePath())) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);

                    out.flush();
                }

                return path;
            }
        };
        // run() is invoked on the UI thread through tryOnUiThread, where the overlay can be drawn,
        // instead of on a new thread.
        tryOnUiThread( writeScreenshot );

        return writeScreenshot;
    }

    // Telephony functions
    @JavascriptInterface
    public String getCountry() {
        return Shadow.getCountry( this );
    }

    @JavascriptInterface
    public String getOperator() {
        return Shadow.getOperator( this );
    }


    /**
     * Used heap bytes of this VM, computed as total minus free. Returns -1 if the runtime query
     * fails.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public static long getUsedMemorySize() {
        long freeSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            freeSize = info.totalMemory() - freeSize;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return freeSize;
    }


    @JavascriptInterface
    public String getPlatform() {
        return Shadow.getPlatform();
    }

    @JavascriptInterface
    public float getVersion() {
        return Shadow.getVersion( this );
    }

    @JavascriptInterface
    public String getVersionUrl() {
        return Shadow.getVersionUrl( this );
    }

    /**
     * Any error during the check is reported and treated as offline.
     */
    @JavascriptInterface
    public boolean isOffline() {
        try {
            return Shadow.isOffline(this);
        } catch (Throwable e) {
            analytics.exception("Online check error: " + e.getMessage(), false);
            Crashlytics.logException(e);
            return true;
        }
    }

    @JavascriptInterface
    public void openUrl( String url ) {
        Console.log("opened url "+url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    /**
     * The single pending permission request. A new _requirePermission call replaces it, and
     * onRequestPermissionsResult completes whichever one is current.
     */
    private Javascript.Operation permissionOperation;

    /**
     * Takes a ;-separated list of names. Only write is known; it maps to WRITE_EXTERNAL_STORAGE
     * when that permission is not yet granted. Returns null when nothing needs asking, so the page
     * treats null as already granted. Otherwise it requests the permissions with request code 0
     * and returns an operation.
     */
    @JavascriptInterface
    public Object _requirePermission( String permission ) {

        Console.log("require permission");
        Console.log(permission);
        String[] list = permission.split(";");
        ArrayList<String> permissions = new ArrayList<>();
        for( int i=list.length; --i>=0; ) {
            switch( list[i] ) {
                case "write": {
                    if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED ) {
                        Console.log("Permission for " + list[i] + " was already granted");
                    } else {
                        permissions.add( android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
                    }
                    break;
                }
            }
        }

        if( permissions.size()==0 ) {
            return null;
        } else {
            // request the missing permissions
            String[] plist = new String[permissions.size()];
            permissions.toArray(plist);

            ActivityCompat.requestPermissions(
                    this,
                    plist,
                    0);

            permissionOperation = new Javascript.Operation();
            return permissionOperation;

        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        // An empty result means the request was interrupted and is reported as denied. A single
        // denial fails the whole request; only when every permission is granted does the operation
        // complete with success. The operation is unregistered in each case.
        if( grantResults.length==0 ) {
            Javascript.emit( permissionOperation, "error", "denied" );
            javascript.unregister( permissionOperation );
        }
        else {
            for( int i=permissions.length; --i>=0; ) {
                if( grantResults[i]!=PackageManager.PERMISSION_GRANTED ) {
                    Console.log("Permission " + permissions[i] + " denied");
                    Javascript.emit( permissionOperation, "error", "denied" );
                    javascript.unregister( permissionOperation );
                    return;
                }
            }

            Javascript.emit( permissionOperation, "complete", "success" );
            javascript.unregister( permissionOperation );
        }
    }

    /**
     * Shows a message whose OK button only dismisses it.
     */
    @JavascriptInterface
    public void showPermissionDialog(String msg, String textOK, String textCancel) {

        try {

            AlertDialog.Builder dialog = new AlertDialog.Builder( ShadowActivity.this, R.style.AlertDialogTheme );
            dialog.setMessage(msg);
            dialog.setPositiveButton(textOK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            boolean showRationale = true;
            if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M )
                showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // the settings button is only offered when the system no longer shows the permission request
            if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !showRationale ) {
                dialog.setNegativeButton(textCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }

            AlertDialog alert = dialog.create();
            alert.show();
        }
        catch( Exception err ) {
            Console.error( err.getMessage() );
        }
    }

    /**
     * Registers an existing file with MediaStore under its absolute path. Video MIME types go to
     * the video table, and anything else, including unknown extensions, goes to the images table.
     */
    @JavascriptInterface
    public void updateMediaStore( String mediaPath ) {
        Console.log("Update media store ! path is " + mediaPath);
        File mediaFile = fileSystem.resolve( mediaPath );
        Console.log("File " + mediaFile.getAbsolutePath() + " exists ? " + mediaFile.exists());

        String type = MimeTypeMap.getFileExtensionFromUrl( mediaFile.getAbsolutePath() );
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension( type );

        Console.log("Mime Type for " + type + " is " + mimetype);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, mediaFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);

        if( mimetype!=null && mimetype.startsWith("video/") )
            getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        else
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Tints an EditText's cursor by reading TextView's private cursor resource and replacing the
     * editor's cursor drawables with one tinted copy used twice. Any reflection failure is
     * ignored, leaving the cursor unchanged.
     */
    public void setCursorColor(EditText view, @ColorInt int color) {
        try {
            // Get the cursor resource id //mCursorDrawableRes
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the editor //mEditor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);

            // Get the drawable and set a color filter //mCursorDrawable
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        // email is the pseudo-package that shareLink uses, and it always reports false here. Any
        // other package counts as installed only when it has a launch intent.
        if (packageName != null && !packageName.equals("email")) {
            return getPackageManager().getLaunchIntentForPackage(packageName) != null;
        }
        return false;
    }

//<editor-fold desc="Application properties">
    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public String getBuildFlavor() {
        return BuildConfig.FLAVOR;
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public String getBuildType() {
        return BuildConfig.BUILD_TYPE;
    }
//</editor-fold>

//<editor-fold desc="Application Settings">
    @JavascriptInterface
    public String getUserSetting(String name) {
        // Values live in this activity's private preferences file.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        return settings.getString(name, null);
    }

    @JavascriptInterface
    public boolean setUserSetting(String name, String value) {
        // A null name clears every setting, and a null value removes only that one. Each change is
        // committed synchronously, and the method returns whether the write succeeded.
        if (name == null)
            return getPreferences(MODE_PRIVATE).edit().clear().commit();

        if (value == null)
            return getPreferences(MODE_PRIVATE).edit().remove(name).commit();

        return getPreferences(MODE_PRIVATE).edit().putString(name, value).commit();
    }
//</editor-fold>

    @JavascriptInterface
    public Object _startRecording( String filePath, final int width, final int height, final int bitrate, String imagePath  ) {
        // Only one recording at a time: while the renderer still holds a recorder, this returns
        // null.
        if( glRenderer.recorder!=null ) {
            Console.log("[REC] Can't start a new Recording while already recording!");
            return null;
        }

        try {
            // An existing file is deleted first; otherwise the parent directories are created.
            File file = fileSystem.resolve(filePath);
            if (file.isFile()) {
                file.delete();
            } else {
                File parent = file.getParentFile();
                if (!parent.isDirectory()) {
                    parent.mkdirs();
                }
            }

            ShadowRenderer.Recorder recorder = new ShadowRenderer.Recorder(file, width, height, bitrate);

            // An optional image is decoded into the recorder's overlay bitmap. The stream is
            // closed even when decoding fails.
            if( imagePath!=null ) {
                file = fileSystem.resolve(imagePath);
                FileInputStream input = new FileInputStream(file);
                try {
                    recorder.overlayBitmap = BitmapFactory.decodeStream(input);
                    Console.log("[REC] Overlay bitmap : " + recorder.overlayBitmap.getWidth() + "x" + recorder.overlayBitmap.getHeight() );
                } finally {
                    if( input!=null )
                        input.close();
                }
            }

            // Assigning the recorder hands it to the renderer, and the page gets its
            // initialization operation. Any failure before this point is logged and returns null.
            Javascript.Operation result = recorder.initialization;
            glRenderer.recorder = recorder;

            return result;

        } catch( Exception err ) {
            Console.log("[REC] Failed to create Recorder : " + err.getMessage());
            return null;
        }
    }

    @JavascriptInterface
    public Object _stopRecording() {
        if( glRenderer.recorder==null )
            return null;

        // Stopping is only requested here. The operation is stored in the recorder's stopRequest
        // for the renderer, and null is returned when nothing is recording.
        Javascript.Operation stop = new Javascript.Operation();
        glRenderer.recorder.stopRequest = stop;

        return stop;
    }

    /**
     * Checks the inputs on the calling thread, then muxes on a started WorkerThread. Video track 0
     * is copied sample by sample, while audio track 0 is decoded, looped as needed, re-encoded to
     * AAC and interleaved. Returns null when either input is missing or unreadable. An existing
     * output is deleted first, or its parent directories are created.
     */
    @JavascriptInterface
    public Object _mixAudioVideo( String videoPath, String audioPath, String outputPath ) {
        Console.log("mix audio video");

        final File dstFile = fileSystem.resolve( outputPath );
        if( dstFile.isFile() ) {
            dstFile.delete();
        } else {
            File parent = dstFile.getParentFile();
            if (!parent.isDirectory()) {
                parent.mkdirs();
            }
        }

        final File videoFile = fileSystem.resolve(videoPath);
        if( videoFile==null || !videoFile.isFile() || !videoFile.canRead() ) {
            Console.log("video file wasn't found");
            return null;
        } else {
            Console.log("video file " + videoPath + " does exist");
        }

        final File audioFile = fileSystem.resolve(audioPath);
        if( audioFile==null || !audioFile.isFile() || !audioFile.canRead() ) {
            Console.log("audio file wasn't found");
            return null;
        } else {
            Console.log("audio file " + audioPath + " does exist");
        }

        Console.log( "Merge " + videoFile.getAbsolutePath() + " and " + audioFile.getAbsolutePath() + " into " + dstFile.getAbsolutePath() );
        WorkerThread mixThread = new WorkerThread() {

            @Override
            protected String execute() throws Exception {

                MediaExtractor videoExtractor = new MediaExtractor();
                MediaExtractor audioExtractor = new MediaExtractor();

                try( FileInputStream videoInput = new FileInputStream(videoFile) ) {
                    try (FileInputStream audioInput = new FileInputStream(audioFile)) {
                        videoExtractor.setDataSource(videoInput.getFD());
                        videoExtractor.selectTrack(0);
                        videoExtractor.seekTo( 0, MediaExtractor.SEEK_TO_CLOSEST_SYNC );

                        audioExtractor.setDataSource(audioInput.getFD());
                        audioExtractor.selectTrack(0);
                        audioExtractor.seekTo( 0, MediaExtractor.SEEK_TO_CLOSEST_SYNC );

                        // MP4 output. The video track is added right away, but start has to wait
                        // until the encoder reports its format and the audio track is added,
                        // because a muxer needs every track before it starts.
                        MediaMuxer muxer = new MediaMuxer(dstFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                        MediaFormat videoFormat = videoExtractor.getTrackFormat(0);
                        MediaFormat audioFormat = audioExtractor.getTrackFormat(0);

                        // Video duration is held in microseconds and, for progress, in
                        // milliseconds. A non-positive value sets duration to -1, which turns
                        // progress events off.
                        long duration_us = videoFormat.getLong(MediaFormat.KEY_DURATION);
                        long duration;
                        if( duration_us>0 )    duration = duration_us / 1000;
                        else                   duration = -1;

                        MediaCodec decoder = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
                        decoder.configure(audioFormat, null, null, 0);
                        decoder.start();

                        int videoTrackIndex = muxer.addTrack(videoFormat);

                        // One video sample at a time is read into this 512 KiB buffer.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(512 * 1024);

                        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
                        MediaCodec.BufferInfo muxInfo  = new MediaCodec.BufferInfo();
                        // Starting at -1 keeps every video sample from passing the interleave test
                        // until real audio timestamps arrive.
                        muxInfo.presentationTimeUs = -1;
                        MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();

                        long sample_duration  = 10 * 1000;
                        // The first decoder and encoder input waits block for up to 5 s. After one
                        // success each timeout drops to 0, so later passes only poll.
                        long decodeTimeout    = 5000000;
                        long encodeTimeout    = 5000000;
                        int  audioTrackIndex  = -1;
                        long decoder_duration = 0;
                        long last_pts         = 0;
                        long nextProgressEvent = -1;
                        MediaCodec encoder    = null;
                        int  decodedIndex     = -1;
                        ByteBuffer audioByteBuffer = null;

                        mixing:
                        while( !cancelled ) {
                            // Each outer pass handles one video sample: read it, top up audio
                            // decoding, move decoded audio into the encoder, then drain encoded
                            // audio until the sample can be written.
                            videoInfo.size = videoExtractor.readSampleData(byteBuffer, 0);
                            if( videoInfo.size < 0 )
                                break; // all the video has been muxed

                            videoInfo.presentationTimeUs = videoExtractor.getSampleTime();
                            videoInfo.flags = videoExtractor.getSampleFlags();
                            videoExtractor.advance();

                            // Feed the decoder, looping the audio track until the video duration is covered
                            while( duration<0 || last_pts<duration_us ) {
                                int bufferIndex = decoder.dequeueInputBuffer(decodeTimeout);
                                if( bufferIndex<0 )
                                    break;

                                ByteBuffer decodeInputBuffer = decoder.getInputBuffer(bufferIndex);
                                int audioSize = audioExtractor.readSampleData(decodeInputBuffer, 0);
                                // At the end of the audio, the extractor rewinds and
                                // decoder_duration shifts the timestamps past the last one.
                                // Example: with last_pts 2,990,000 and sample_duration 10,000 the
                                // offset becomes 3,000,000, so the first sample of the next loop
                                // gets pts 3,000,000.
                                if( audioSize < 0 ) {
                                    decoder_duration = last_pts + sample_duration;
                                    audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                                    audioSize = audioExtractor.readSampleData(decodeInputBuffer, 0);
                                }
                                long pts = decoder_duration + audioExtractor.getSampleTime();
                                // The gap between consecutive samples becomes the step used for
                                // the next loop offset.
                                sample_duration = pts - last_pts;
                                audioExtractor.advance();

                                decoder.queueInputBuffer(bufferIndex, 0, audioSize, pts, 0);
                                decodeTimeout = 0;
                                last_pts = pts;
                            }

                            // Move decoded audio into the encoder
                            while( true ) {
                                // A decoded buffer stays in decodedIndex across passes until it
                                // has been fully copied into the encoder.
                                if( decodedIndex < 0 ) {
                                    // While no encoder exists this waits up to 5 s for the first
                                    // decoded output; after that it only polls.
                                    decodedIndex = decoder.dequeueOutputBuffer(encodeInfo, encoder==null ? 5000000 : 0);
                                    if( decodedIndex == MediaCodec.INFO_TRY_AGAIN_LATER )
                                        break;

                                    // The decoder's first format report creates the encoder with
                                    // the same sample rate and channel count, as AAC-LC at 128000
                                    // bit/s. A second report is an error, because the encoder's
                                    // input format cannot change.
                                    if( decodedIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                                        if( encoder!=null )
                                            throw new Exception("Can't change encoder input format!");

                                        MediaFormat audio_fmt = decoder.getOutputFormat();
                                        int aud_sample_rate = audio_fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);

                                        MediaFormat new_fmt = MediaFormat.createAudioFormat(
                                                MediaFormat.MIMETYPE_AUDIO_AAC,
                                                aud_sample_rate,                                // samples per sec
                                                audio_fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) // number of channels
                                        );

                                        new_fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                                        new_fmt.setInteger(MediaFormat.KEY_BIT_RATE, 128000); // bit-rate

                                        encoder = MediaCodec.createEncoderByType(new_fmt.getString(MediaFormat.KEY_MIME));
                                        encoder.configure(new_fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                        encoder.start();
                                        continue;
                                    }

                                    if( decodedIndex < 0 )
                                        continue;

                                    audioByteBuffer = decoder.getOutputBuffer(decodedIndex);
                                }

                                if( encoder == null )
                                    throw new Exception("Failed to create Audio Encoder!");

                                int bufferIndex = encoder.dequeueInputBuffer( encodeTimeout );
                                if( bufferIndex < 0 )
                                    break;

                                ByteBuffer inputBuffer = encoder.getInputBuffer(bufferIndex);
                                int size;
                                // Copies only as much of the decoded buffer as the encoder's input
                                // buffer can hold.
                                if( encodeInfo.size <= inputBuffer.capacity() )
                                    size = encodeInfo.size;
                                else
                                    size = inputBuffer.capacity();

                                ((Buffer) audioByteBuffer).position(encodeInfo.offset);
                                ((Buffer) audioByteBuffer).limit(encodeInfo.offset + size);
                                inputBuffer.put(audioByteBuffer);
                                encoder.queueInputBuffer(bufferIndex, 0, size, encodeInfo.presentationTimeUs, 0);

                                if( size < encodeInfo.size ) {
                                    // part of the decoded buffer is still pending
                                    encodeInfo.offset += size;
                                    encodeInfo.size -= size;
                                } else {
                                    decoder.releaseOutputBuffer(decodedIndex, false);
                                    decodedIndex = -1;
                                    audioByteBuffer = null;
                                }
                                encodeTimeout = 0;
                            }

                            // Mux encoded audio until the current video sample can be written
                            boolean fixPts = false;
                            long configPts = 0;
                            while( true ) {
                                // Interleave rule: the held video sample is written only after the
                                // audio track exists and the latest muxed audio timestamp has
                                // passed it, and then the outer loop reads the next sample.
                                // Example: audio muxed up to 40,000 us lets a video sample at
                                // 33,333 us through.
                                if( audioTrackIndex >= 0 && videoInfo.presentationTimeUs < muxInfo.presentationTimeUs ) {
                                    muxer.writeSampleData(videoTrackIndex, byteBuffer, videoInfo);

                                    // Progress events go out at most once every 100 ms of wall
                                    // time, carrying the position and duration in milliseconds.
                                    if (duration > 0) {
                                        long now = System.currentTimeMillis();
                                        if (now >= nextProgressEvent) {

                                            nextProgressEvent = now + 100;
                                            Javascript.emit(this, "progress", "Mixing", videoInfo.presentationTimeUs / 1000, duration);
                                        }
                                    }

                                    continue mixing;
                                }

                                int index = encoder.dequeueOutputBuffer(muxInfo, 0);
                                if( index >= 0 ) { // data to mux
                                    if( audioTrackIndex < 0 )
                                        throw new Exception("Can't add audio data without an audio format!");

                                    if( fixPts ) {
                                        muxInfo.presentationTimeUs = configPts;
                                        fixPts = false;
                                    }

                                    ByteBuffer encodeBuffer = encoder.getOutputBuffer(index);

                                    // Codec config buffers are not written as samples. The
                                    // encoder's output format, used when the track is added,
                                    // carries the codec setup.
                                    if ((muxInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                        muxer.writeSampleData(audioTrackIndex, encodeBuffer, muxInfo);
                                    }

                                    encoder.releaseOutputBuffer(index, false);

                                    if ((muxInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        // the next sample takes the timestamp of the codec config buffer
                                        configPts = muxInfo.presentationTimeUs;
                                        fixPts = true;
                                    }
                                } else if( index==MediaCodec.INFO_TRY_AGAIN_LATER ) {
                                    // Nothing is encoded yet, so the loop waits 20 ms and retries;
                                    // the held video sample cannot be written until audio passes
                                    // it.
                                    Thread.sleep(20);
                                } else if( index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                                    // The encoder's output format adds the audio track and starts
                                    // the muxer, which can happen only once.
                                    if( audioTrackIndex >= 0 )
                                        throw new Exception("Can't change audio format while muxing!");

                                    MediaFormat newFormat = encoder.getOutputFormat();

                                    ByteBuffer csd = newFormat.getByteBuffer("csd-0");
                                    Console.log( "CSD : " +(csd!=null ? csd.capacity() : "null") );

                                    audioTrackIndex = muxer.addTrack(newFormat);
                                    muxer.start();
                                } else {
                                    Console.log("Audio Encoder says " + index);
                                }
                            }
                        }

                        // Reached when the video runs out or the thread is cancelled. Stops the
                        // muxer, releases the codecs and extractors, then waits 50 ms before
                        // reporting success.
                        muxer.stop();
                        muxer.release();

                        if (decoder != null) {
                            decoder.release();
                        }

                        if (encoder != null) {
                            encoder.release();
                        }

                        if (audioExtractor != null) {
                            audioExtractor.release();
                        }
                        if (videoExtractor != null) {
                            videoExtractor.release();
                        }


                        Thread.sleep(50);
                    }
                }

                return "Success";
            }
        };
        mixThread.start();
        return mixThread;
    }

    /**
     * An operation tied to a request code, with an optional delegate that sees the result first.
     */
    private static class ActivityOperation extends Javascript.Operation {

        public int requestCode;
        public ActivityOperationDelegate delegate = null;

        public ActivityOperation(int requestCode ) {
            this.requestCode = requestCode;
        }
    }

    /**
     * Lets a caller inspect an activity result and return the result code that decides between
     * success and failure.
     */
    public abstract static class ActivityOperationDelegate {
        abstract int onResult( int resultCode, Intent data );
    }

    /**
     * Pending activity requests, guarded by this activity's monitor in newActivityOperation,
     * onActivityResult and the broadcast receiver's cleanup.
     */
    private final ArrayList<ActivityOperation> activityOperations = new ArrayList<>();

    /**
     * Picks one more than the highest pending request code, starting from 1, so codes stay unique
     * while requests are pending. Example: pending codes 3 and 1 give 4, and an empty list gives
     * 1.
     */
    private synchronized ActivityOperation newActivityOperation() {
        int requestCode = 1;
        for( ActivityOperation op : activityOperations ) {
            if( op.requestCode >= requestCode ) {
                requestCode = op.requestCode + 1;
            }
        }
        ActivityOperation op = new ActivityOperation( requestCode );
        activityOperations.add( op );

        return op;
    }

    /**
     * Finds the pending operation by request code and lets its delegate rewrite the result code.
     * It then completes the operation with success for RESULT_OK, fails it for anything else, and
     * removes it. Results with no pending operation are ignored.
     */
    @Override
    protected synchronized void onActivityResult( int requestCode, int resultCode, Intent data ) {

        super.onActivityResult( requestCode, resultCode, data );

        for( int i=activityOperations.size(); --i>=0; ) {
            ActivityOperation operation = activityOperations.get( i );
            if( operation.requestCode == requestCode ) {
                resultCode = operation.delegate!=null ? operation.delegate.onResult( resultCode, data ) : resultCode;
                if( resultCode == RESULT_OK ) {
                    Javascript.emit( operation, "complete", "success" );
                }
                else {
                    Javascript.emit( operation, "error", "failed" );
                }
                activityOperations.remove( i );
                break;
            }
        }
    }


    /**
     * Starts the camera app writing to path through a FileProvider URI with read and write grants,
     * and returns an operation that onActivityResult completes. The parent directory is created
     * first.
     */
    @JavascriptInterface
    public Object _takePicture( String path ) {

        Console.log("[APP] Taking a picture to " + path);
        File fileCreated = fileSystem.resolve( path );
        File directory = fileCreated.getParentFile();
        if( !directory.isDirectory() ) {
            directory.mkdirs();
        }

        Uri fileUri = FileProvider.getUriForFile( this, Shadow.getFileProviderAuthority(), fileCreated );
        Console.log("[APP] File uri : " + fileUri.toString() );

        Intent cameraIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // This extra is passed with value 1 as given; whether it has any effect depends on the
        // camera app.
        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        cameraIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        cameraIntent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );

        ActivityOperation operation = newActivityOperation();
        startActivityForResult(cameraIntent, operation.requestCode);

        return operation;
    }

    @JavascriptInterface
    public void pageChange(boolean isEdit) {

    }


    /**
     * WebViewClient shared by both WebViews. It tracks the page being loaded so the bridge script
     * is injected once per page, and it answers live-URL requests from local files.
     */
    private static class WebClient extends WebViewClient {
        private String currentPageUrl = null;
        private String loadingPageUrl = null;
        private final Javascript javascript;
        private final FileSystem fileSystem;

        public WebClient( Javascript javascript, FileSystem fileSystem ) {
            this.javascript = javascript;
            this.fileSystem = fileSystem;
        }

        /**
         * Acts only with a live URL on Lollipop or later. A request under the live URL is mapped
         * to a relative path, with the leading slash and query removed, and served from the local
         * file if one exists. Example: <live>/js/main.js?v=2 becomes js/main.js. Anything else
         * loads normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest( WebView view, WebResourceRequest request ) {
            String liveUrl = Shadow.getLiveUrl();
            if( liveUrl!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ) {
                String url = request.getUrl().toString();
                if( url.startsWith( liveUrl ) ) {
                    // serve the files that exist locally instead of the live ones
                    String path = url.substring( liveUrl.length() );
                    if( path.startsWith("/") ) {
                        path = path.substring(1);
                    }
                    int query = path.indexOf('?');
                    if( query>0 ) {
                        path = path.substring(0, query);
                    }
                    File file = fileSystem.resolve( path );
                    if( file.isFile() ) {
                        try {
                            FileInputStream stream = new FileInputStream( file );
                            int dot = path.lastIndexOf('.');
                            // The MIME type comes from the extension and may be null for unknown
                            // ones. Files whose name has no dot are served as octet-stream.
                            String mimeType = dot>0
                                    ? MimeTypeMap.getSingleton().getMimeTypeFromExtension( path.substring(dot + 1) )
                                    : "application/octet-stream";
                            return new WebResourceResponse( mimeType, null, stream );
                        } catch( Exception e ) {
                            Console.log( e.toString() );
                        }
                    }
                }
            }
            return super.shouldInterceptRequest( view, request );
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            Console.log("[WEB] Started to load page " + url);
            // A new load invalidates the bridge until onPageFinished injects it again.
            javascript.initialized = false;
            currentPageUrl = null;
            loadingPageUrl = url;
            super.onPageStarted( view, url, favicon );
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            super.onPageFinished( view, url );
            // about:blank, which is loaded to clear the overlay, gets no bridge.
            if( url.startsWith("about:") ) {
                return;
            }

            Console.log("[WEB] Finished to load page " + url);
            // Ignores finish events for URLs other than the one that started loading, and repeats
            // for a page that is already set up.
            if( !url.equals( loadingPageUrl ) ) {
                Console.log("Not the page we're loading : " + loadingPageUrl);
                return;
            }

            if( currentPageUrl!=null && currentPageUrl.equals( url ) ) {
                Console.log("[WEB] Page is already initialized!");
                return;
            }

            currentPageUrl = url;

            Console.log("[WEB] Injecting Javascript");
            StringBuilder builder = new StringBuilder();
            // The injected script is one try block, and it does nothing when window.Java already
            // reports being initialized.
            builder.append("try { ");
            builder.append("if(window.Java.isInitialized()) console.log('window.Java is already initialized!'); else { ");
            javascript.init( builder );
            FileSystem.init( builder );
            // The main WebView gets loader, renderer and host wrappers for the underscore methods,
            // each passing the returned Java object through window.Java.init. The overlay gets
            // only host.execute.
            if( view.getId()==R.id.webView ) {
                UffLoader.init( builder );
                ShadowRenderer.init( builder );
                builder.append("window.host.writeOverlayScreenshot = function( path, width, height, withWatermark ) { return window.Java.init( this._writeOverlayScreenshot( path, width, height, (typeof(withWatermark) != 'undefined') && withWatermark ) ); }; ");
                builder.append("window.host.getDirectorScreenshot = function( path, shadowName, shadowId ) { return this.writeOverlayScreenshot(path); }; ");
                builder.append("window.host.overlayExecute = function( js, params ) { return window.Java.init( this._overlayExecute( js, (typeof(params) !== 'undefined') ? params : null ) ); }; ");
                builder.append("window.host.requirePermission = function( permission ) { return window.Java.init( this._requirePermission( permission ) ); }; ");
                builder.append("window.host.startRecording = function( file, width, height, vbitrate, caption ) { return window.Java.init(this._startRecording(file, width, height, vbitrate, caption)); };");
                builder.append("window.host.stopRecording = function( ) { return window.Java.init(this._stopRecording()); };");
                builder.append("window.host.mixAudioVideo = function( videoPath, audioPath, outputPath ) { return window.Java.init( this._mixAudioVideo( videoPath, audioPath, outputPath ) ); };");
                builder.append("window.host.takePicture = function( path ) { return window.Java.init( this._takePicture(path) ); };");
                builder.append("window.host.startActivity = function( action, packageName, className, dataPath, dataType, extras, extraStreamPath, chooseTitle ) { ");
                // Extras are sent as JSON text for _startActivity to parse.
                builder.append("return window.Java.init( this._startActivity(action, packageName, className, dataPath, dataType, (extras ? JSON.stringify(extras) : null), extraStreamPath, (typeof(chooseTitle) !== 'undefined') ? chooseTitle : null ) ); }; ");
            }
            else {
                builder.append("window.host.execute = function( js, params ) { return window.Java.init( this._execute( js, (typeof(params) !== 'undefined') ? params : null ) ); }; ");
            }
            // Signals completion, then calls the page's window.onJavaInitialized hook if one is
            // defined.
            builder.append("window.Java.onInitialized(); console.log('[WEB] Done injecting Javascript. Initializing.'); if(typeof(window.onJavaInitialized) == \"function\") window.onJavaInitialized(); else console.log('No window.onJavaInitialized!'); ");
            builder.append("}");
            builder.append("} catch(ex) { console.log('failed!!!!');console.dir(ex); } ");
            javascript.execute( builder.toString() );
        }

        @Override
        public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
            super.onReceivedError( view, request, error );
            // getDescription is used from M on; older versions log the error's toString instead.
            if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ) {
                Console.error("[WEB] Webview error " + error.getDescription());
            }
            else {
                Console.error("[WEB] Webview error " + error.toString());
            }
            Console.info( request );
        }

        @Override
        public void onReceivedHttpError( WebView view, WebResourceRequest request, WebResourceResponse errorResponse ) {
            super.onReceivedHttpError( view, request, errorResponse );
            if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ) {
                Console.info("[WEB] Error url : " + request.getUrl() + " (" + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase() + ")");
            }
            else {
                Console.log("[WEB] HTTP error " + request.getUrl() + " (" + errorResponse.getStatusCode() + ")");
            }
        }
    }


//<editor-fold desc="Interface constants">
    public static final class UI {
        /**
         * Single-bit flags, one bit per element. setUIText(int, String) converts them through
         * oldToNew.
         */
        public static final int NAV_FIRST = 1 << 0;
        public static final int NAV_SETTINGS = 1 << 0;
        public static final int NAV_SHADOW = 1 << 1;
        public static final int NAV_LIST = 1 << 2;
        public static final int NAV_EDIT = 1 << 3;
        public static final int NAV_LOGOUT = 1 << 4;
        public static final int NAV_GALLERY = 1 << 5;
        public static final int NAV_LAST = NAV_GALLERY;


        public static final int GL_WIDGET = 1 << 16;
        public static final int WEB_VIEW = 1 << 17;
        public static final int LOGIN = 1 << 19;
        public static final int SPLASH = 1 << 20;
        public static final int TOOLBAR = 1 << 21;
        public static final int ICON_CAPTION = 1 << 14;
        public static final int ICON_PEN = 1 << 15;
        public static final int ICON_BACK = 1 << 22;
        public static final int ICON_SHARE = 1 << 23;
        public static final int ICON_VALID = 1 << 24;
        public static final int ICON_VALID_SMALL = 1 << 28;
        public static final int ICON_VALID_GREY = 1 << 30;
        public static final int ICON_DELETE = 1 << 25;
        public static final int ICON_SEND = 1 << 26;
        public static final int ICON_SANDBOX = 1 << 29;
        public static final int OVERLAY_WEBVIEW = 1 << 27;

        public static final int MENU_ICONS = ICON_BACK | ICON_SHARE | ICON_VALID | ICON_SEND | ICON_VALID_SMALL | ICON_VALID_GREY | ICON_PEN | ICON_CAPTION | ICON_DELETE | ICON_SANDBOX;

        // Maps the bit index of an old single-bit flag to group * 100 + element, -1 when unused
        public static final int[] oldToNew = {
            100, 101, 102, 103, 104, 105,
            -1, -1, -1, -1, -1, -1, -1, -1,
            208, 207, 3, 2, 4, 5, 0, 1,
            200, 204, 201, 202, 203, 6, 205, 206,
            -1
        };

        public static final int[] contentIds = {
                R.id.glView,
                R.id.glView,
                R.id.webView
        };


        /**
         * Two-bit mask for an element index. For example, index 3 gives 0x3 << 6 = 192.
         */
        public static int MaskOf( int index ) {
            return 0x3 << OffsetOf( index );
        }

        /**
         * Maps a single-bit flag to its entry in ids by bit index. A bit whose entry is -1 returns
         * -1, and a flag that matches no bit returns 0. Example: ICON_SHARE (1<<23) gives
         * R.id.action_share.
         */
        public static int idOf( int mask ) {
            for( int i=ids.length; --i>=0; ) {
                if( (1<<i)==mask ) {
                    return ids[i];
                }
            }
            return 0;
        }

        public static int OffsetOf( int index ) {
            return index * 2;
        }

        /**
         * Indexed by bit position, so each entry lines up with the flag of the same bit; for
         * example, 16 is glView and 27 is the overlay. -1 marks bits with no view.
         */
        public static final int[] ids = {
                //Navigation items
                //Settings
                R.id.nav_settings,
                //Shadow
                R.id.nav_shadow,
                //List
                R.id.nav_list,
                //Edit
                R.id.nav_edit,
                //Logout
                R.id.nav_logout,

                -1, -1, -1, -1, -1, -1, -1, -1, -1,

                //Caption
                R.id.action_caption,
                //Pen
                R.id.action_pen,
                //GL
                R.id.glView,
                //Web View
                R.id.webView,

                -1,
                //Login
                -1,
                //Splash
                R.id.splash_frame,
                //Toolbar
                -1,
                //Back
                android.R.id.home,

                R.id.action_share,
                R.id.action_valid,
                R.id.action_delete,
                R.id.action_send,

                R.id.overlayWebview,

                R.id.action_valid_small,
                R.id.action_sandbox,
                R.id.action_valid_grey,
        };

        /**
         * Main group element indexes used by setUIGroupState and setUIText. ids gives the view for
         * each index, with -1 where the element is handled specially or has no view.
         */
        public static final class Main {
            public static final int group = 0;


            public static final int SPLASH = 0;
            public static final int TOOLBAR = 1;
            public static final int WEBVIEW = 2;
            public static final int GLWIDGET = 3;
            public static final int LOGIN = 5;
            public static final int OVERLAYWEBVIEW = 6;
            public static final int NFC = 7;
            public static final int DRAWER = 8;
            public static final int KEYBOARD = 9;

            public static final int[] ids = {
                    R.id.splash_frame,
                    -1,
                    R.id.webView,
                    R.id.glView,
                    -1,
                    -1,
                    R.id.overlayWebview,
                    -1,
                    R.id.nav_view,
                    -1
            };
        }

        /**
         * Drawer group indexes into the drawer menu ids. GALLERY has no item.
         */
        public static final class Drawer {
            public static final int group = 1;

            public static final int SETTINGS = 0;
            public static final int SHADOW = 1;
            public static final int LIST = 2;
            public static final int EDIT = 3;
            public static final int LOGOUT = 4;
            public static final int GALLERY = 5;
            public static final int PLAY = 6;

            public static final int[] ids = {
                    R.id.nav_settings,
                    R.id.nav_shadow,
                    R.id.nav_list,
                    R.id.nav_edit,
                    R.id.nav_logout,
                    -1,
                    R.id.nav_play
            };
        }

        /**
         * Icons group: BACK is the home-as-up arrow, and the other entries are options menu items.
         */
        public static final class Icons {
            public static final int group = 2;


            public static final int BACK = 0;
            public static final int VALID = 1;
            public static final int DELETE = 2;
            public static final int SEND = 3;
            public static final int SHARE = 4;
            public static final int VALID_SMALL = 5;
            public static final int SANDBOX = 6;
            public static final int PEN = 7;
            public static final int CAPTION = 8;
            public static final int HOME = 9;
            public static final int VALID_GREY = 10;
            public static final int MORE = 11;

            public static final int[] ids = {
                android.R.id.home,
                R.id.action_valid,
                R.id.action_delete,
                R.id.action_send,
                R.id.action_share,
                R.id.action_valid_small,
                R.id.action_sandbox,
                R.id.action_pen,
                R.id.action_caption,
                R.id.action_home,
                R.id.action_valid_grey,
                R.id.action_more
            };
        }
    }

//</editor-fold>
}
