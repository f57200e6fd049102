/*
 * Logging facade over android.util.Log with one shared tag. Variadic arguments are joined into one
 * line. The five level methods that go through print(int, String) also copy the message into the
 * Crashlytics log. Before init, a Crashlytics call that throws is caught and ignored.
 */
package co.selvevik.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import lol.shadow.avatars.BuildConfig;

public final class Console {

	public static void init(Context context)
	{ Fabric.with(context, new Crashlytics()); }
	
	public static String tag = "Selvevik";
	
	private static String print(Object[] args) {
		// A lone string is logged as is. Otherwise arguments are joined by spaces, strings are
		// quoted and nulls written as null, e.g. ("x", 3, null) gives "x" 3 null.
		if(args.length == 1 && args[0] instanceof String)
			return (String)args[0];
		StringBuilder b = new StringBuilder();
		String separ = "";
		for(Object o : args) {
			b.append(separ);
			separ = " ";
			if(o == null) b.append("null");
			else if(o instanceof String) {
				b.append('"');
				b.append(o);
				b.append('"');
			}
			else b.append(o.toString());
		}
		return b.toString();
	}
	
	public static void verbose(Object... args)	{
		Log.v(tag, print(args)); }

	public static void log(Object...args) {
		print(Log.INFO, print(args)); }
	public static void info(Object...args) {
		print(Log.INFO, print(args)); }
	public static void debug(Object...args) {
		print(Log.DEBUG, print(args)); }
	public static void warning(Object...args) {
		print(Log.WARN, print(args)); }
	public static void error(Object... args) {
		print(Log.ERROR, print(args)); }
	public static void wtf(Object... args) {
		Log.wtf(tag, print(args)); }

	private static void print(int lv, String msg) {
		// Any flavor other than "app" gets itself as a prefix, e.g. ((dev)) message.
		if("app".equals(BuildConfig.FLAVOR)) Log.println(lv, tag, msg);
		else Log.println(lv, tag, "(("+BuildConfig.FLAVOR+")) " + msg);
		try {
			if(Crashlytics.getInstance() != null) Crashlytics.log(msg);
		}	// may fail when not initialized with Crashlytics
		catch(java.lang.Exception e) {  }
	}
}
