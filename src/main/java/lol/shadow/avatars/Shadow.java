/*
 * Static helpers shared across the app: a log tag, user agent and version values, per-class
 * SharedPreferences access, flavor-dependent server addresses, connectivity checks, and rules for
 * which content items are shown and how their translation keys are formed. Most values depend on
 * BuildConfig.FLAVOR, so each flavor build gets its own hosts and file provider authority. User
 * settings live in a preferences file named after a class, and the overloads that take no class
 * use ShadowActivity's file.
 */
package lol.shadow.avatars;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import co.selvevik.XmlElement;
import co.selvevik.android.Console;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public final class Shadow {

    static {
        // Loading the class sets the Console tag, so the first call into Shadow also configures
        // logging.
        Shadow.init();
    }

    public static void init() {
        Console.tag = Shadow.getName();
    }

    /**
     * Appends Shadow/<versionName> to the system http.agent value; a failed package lookup gives
     * Shadow/? instead.
     */
    public static String getUserAgent(Context context) {
        String userAgent = System.getProperty("http.agent");
        String version = "?";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Ignore error this will be replaced by "?".
        }
        return userAgent + " " + getName() + "/" + version;
    }

    /**
     * Turns versionName into a float by dropping everything from the first hyphen, so 0.48-app
     * gives 0.48. Any failure is logged and returns 0.
     */
    public static float getVersion(Context context) {
        try {
            return Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.split("-")[0]);
        } catch (Exception e) {
            Console.log(e);
            return 0;
        }
    }

    public static String getCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when there is no telephony service; callers check the result for both null
        // and empty.
        return telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null;
    }

    public static String getOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
    }

    /**
     * The app flavor uses the base authority. Other flavors insert their upper-cased flavor name,
     * so beta gives an authority ending in .BETA.fileprovider.
     */
    public static String getFileProviderAuthority() {
        if ("app".equals(BuildConfig.FLAVOR)) return "lol.shadow.avatars.fileprovider";
        else
            return "lol.shadow.avatars." + BuildConfig.FLAVOR.toUpperCase() + ".fileprovider";
    }

    /**
     * Strips the package name and its dot when the class lives under that package. With package
     * a.b, class a.b.Main gives Main, while a.bc.Main is returned in full. The result names the
     * preferences file.
     */
    private static String getLocalClassName(Class type, Context context) {
        final String pkg = context.getPackageName();
        if (pkg == null) throw new NullPointerException("Context.getPackageName is null!");
        final String cls = type.getCanonicalName();
        if (cls == null) throw new NullPointerException("Class.getCanonicalName is null!");
        final int packageLen = pkg.length();
        if (!cls.startsWith(pkg) || cls.length() <= packageLen || cls.charAt(packageLen) != '.') {
            return cls;
        }
        return cls.substring(packageLen + 1);
    }

    /**
     * Mode 0 keeps the file private to the app. Each class gets its own file, so BackgroundService
     * and ShadowActivity settings never share keys.
     */
    public static SharedPreferences getUserSettings(Class type, Context context) {
        return context.getSharedPreferences(getLocalClassName(type, context), 0);
    }

    public static String getUserSetting(Class type, Context context, String key) {
        return getUserSettings(type, context).getString(key, null);
    }

    public static String getUserSetting(Context context, String key) {
        return getUserSetting(ShadowActivity.class, context, key);
    }

    /**
     * A null value removes the key. commit writes synchronously and returns whether the write
     * succeeded.
     */
    public static boolean setUserSetting(Class type, Context context, String key, String value) {
        SharedPreferences settings = getUserSettings(type, context);
        if (value == null) return settings.edit().remove(key).commit();
        return settings.edit().putString(key, value).commit();
    }

    public static boolean setUserSetting(Context context, String key, String value) {
        return setUserSetting(ShadowActivity.class, context, key, value);
    }

    /**
     * Builds the Version.xml address for the flavor, with platform, float version and flavor as
     * encoded query parameters. The beta and app flavors share one host. The dev flavor does a
     * blocking name lookup and uses a local host when the name resolves, or a fixed address when
     * it does not. All other flavors use a default host.
     */
    public static String getVersionUrl(Context context) {
        String query = "";
        try {
            query += "?p=" + URLEncoder.encode(getPlatform(), "UTF-8");
            query += "&h=" + URLEncoder.encode(String.valueOf(Shadow.getVersion(context)), "UTF-8");
            query += "&f=" + URLEncoder.encode(BuildConfig.FLAVOR, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        if ("beta".equals(BuildConfig.FLAVOR) || "app".equals(BuildConfig.FLAVOR)) {
            return "http://content-beta.example/Shadow/Version.xml" + query;
        }
        if ("dev".equals(BuildConfig.FLAVOR)) {
            try {
                if (InetAddress.getByName("api.example") != null) {
                    return "http://api.example/Local/Version.xml" + query;
                }
            } catch (UnknownHostException e) {
                return "http://203.0.113.94/Remote/Version.xml" + query;
            }
        }
        return "http://app-dev.example/Shadow/Version.xml" + query;
    }

    /**
     * Only the alpha flavor has a live URL; every other flavor returns null, and that null is what
     * FileSystem receives.
     */
    public static String getLiveUrl() {
        if ("app".equals(BuildConfig.FLAVOR)) return null;
        if ("beta".equals(BuildConfig.FLAVOR)) return null;
        if ("alpha".equals(BuildConfig.FLAVOR)) return "http://live-alpha.example";
        if ("bravo".equals(BuildConfig.FLAVOR)) return null;
        if ("charlie".equals(BuildConfig.FLAVOR)) return null;
        return null;
    }

    public static boolean isOffline(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isOffline(connectivityManager);
    }

    public static boolean isOffline(final Activity context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return isOffline(connectivityManager);
    }

    /**
     * Offline means there is no active network or it is not yet connected, so a network that is
     * still connecting counts as offline here.
     */
    public static boolean isOffline(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo == null || !networkInfo.isConnected();
    }

    /**
     * Decides whether a content item may be shown. Items with a Package child are excluded, and
     * when picking at random, so are items opted out through randomizable or preventRandom.
     * Otherwise the item passes only if it has an icon, has no roles and is not marked inactive.
     * Callers test the result with exists().
     */
    public static XmlElement available(final XmlElement item, boolean allowRandom) {
        if (item.getFirstChild("Package").exists())
            return XmlElement.nullElement;
        if (allowRandom) {
            if (item.withAttribute("randomizable", "false", true).exists())
                return XmlElement.nullElement;
            if (item.withAttribute("preventRandom", "true", true).exists())
                return XmlElement.nullElement;
        }
        return item.withAttribute("icon")
                .notWithAttribute("roles")
                .notWithAttribute("active", "false", true);
    }

    /**
     * Builds the translation key for an item's title. With no title, the key is
     * content.<element>.<name> in lower case, so <Notification name="Spring"> becomes
     * content.notification.spring. A title without the content. prefix is appended as it is, so
     * promo gives content.notification.promo. A title that already has the prefix is returned
     * unchanged.
     */
    public static String getTitle(XmlElement notification) {
        String title = notification.getAttribute("title");
        if (title == null)
            return "content." + notification.localName().toLowerCase() + "." + notification.getAttribute("name").toLowerCase();
        if (!title.startsWith("content."))
            return "content." + notification.localName().toLowerCase() + "." + title;
        return title;
    }

    public static String getApplicationId() {
        return "YOUR_APPLICATION_ID";
    }

    public static String getName() {
        return "Shadow";
    }

    public static String getPlatform() {
        return "Android";
    }
}
