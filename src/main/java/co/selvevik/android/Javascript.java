/*
 * Links Java objects to page script in a WebView, where this instance is window.Java. init appends
 * helper script to a caller's builder; it gives registered objects one Signal field for each name
 * in signals(). _register gives each object an id "J0", "J1" and so on and keeps it in a map until
 * forget or unregister. emit builds a call to a signal's emit and runs it through execute. The
 * array wrappers expose getLength and at for window.Java.toArray.
 */
package co.selvevik.android;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.TreeMap;

public final class Javascript {

	private final TreeMap<String,IObject> objects = new TreeMap<>();
	/**
	 * Only ever incremented, so ids stay unique for the life of this instance, across page loads.
	 */
	private int nextId = 0;
	public final WebView webView;
	public boolean initialized = false;

	public Javascript(WebView webView) {
		this.webView = webView;
		// From API 17 on, only @JavascriptInterface methods can be called from script.
		this.webView.addJavascriptInterface(this, "Java");
	}

	public void load(String url) {
		// Reset so isInitialized reports false until the new page calls onInitialized.
		initialized = false;
		if(url.startsWith("http"))
			webView.clearCache(true);
		webView.loadUrl(url);
	}
	
	public void init(StringBuilder b) {
		initialized = false;

		// Signal impl
		b.append(
			"window.Java.Signal = function(owner) {"
			+ " this.owner = owner;"
			+ " this.listeners = []; };");
		b.append(
			"window.Java.Signal.prototype.connect = function( callback ) {"
			+ " this.listeners.push(callback); };");
		b.append(
			"window.Java.Signal.prototype.emit = function() {"
			+ " for(var n=0; n<this.listeners.length; ++n)"
			    + " this.listeners[n].apply(this.owner, arguments); };");
	
		// Utils
		b.append(
			"window.Java.objects = {}; ");
		// Uses the script-side cache first; on a miss it fetches the Java object via _getObject
		// and passes it through window.Java.init.
		b.append(
			"window.Java.getObject = function(id) { return this.objects[id] || this.init(this._getObject(id), 'getObject'); }; ");


		b.append(
			"window.Java.forgetObject = function(obj) { var id = obj.id(); delete this.objects[id]; this.forget(id); }; ");

		// Registers the object, caches it by its new id, adds vanish unless present, and creates a
		// Signal per name in the semicolon-separated signals(), e.g. "complete;error" gives
		// obj.complete and obj.error.
		b.append(
			"window.Java.init = function(obj, from) { if(!obj) return null; "
			+ " var id = this._register(obj); this.objects[ id ] = obj; "
			+ " if(!obj.vanish) obj.vanish = function() { delete window.Java.objects[id]; window.Java.forget(id); }; "
			+ " obj.signals().split(';').forEach( function(signal) { if(obj[signal]) console.log('Signal is already created!'); else obj[signal] = new window.Java.Signal(obj); } ); "
			+ " return obj; }; ");

		b.append(
			"window.Java.toArray = function(obj) { if(!obj) return null; "
			+ " var n = obj.getLength(), array = new Array(n); "
			+ " while(--n >= 0) array[n] = obj.at(n); "
			+ " return array; }; ");
	}

	@JavascriptInterface
	public Object _getObject(String id) {
		return objects.get(id);
	}
	
	@JavascriptInterface
	public boolean isInitialized() {
		return initialized;
	}
	
	@JavascriptInterface
	public void onInitialized() {
		initialized = true;
	}

	@JavascriptInterface
	public String _register(Object o) {
		IObject o2 = (IObject)o;
		String id = ("J" + nextId++);
		o2.init(this, id);
		objects.put(id, o2);
		return id;
	}
	
	public void unregister(Object o) {
		// Removes only the Java-side entry; the script-side window.Java.objects entry stays.
		objects.remove(((IObject) o).id());
	}
	
	@JavascriptInterface
	public void forget(String id) {
		objects.remove(id);
	}

	public static interface IObject {
		@JavascriptInterface
		String id();
		@JavascriptInterface
		String signals();
		void init(Javascript owner, String id);
		Javascript getOwner();
	}
	
	public static class Operation implements IObject {
		public void init(Javascript owner, String id) {
			this.owner = owner;
			this.jsId = id;
		}
		public Javascript getOwner() {
			return owner;
		}
	
		@JavascriptInterface
		public String id() { return jsId; }
		public final boolean isCancelled() { return cancelled; }
		
		@Override
		@JavascriptInterface
		public String signals() { return "complete;error"; }
		
		private String jsId;
		private Javascript owner;
		private boolean cancelled = false;
		
		@JavascriptInterface
		public void cancel() {
			// With no owner, later emit calls log and return instead of reaching script.
			owner = null;
			cancelled = true;
		}
	}
	
	/**
	 * Escapes backslashes first so the added escapes are not doubled again, and escapes U+2028 and
	 * U+2029, which older JS engines read as line breaks; a"b becomes "a\"b".
	 */
	public static String stringify(String s) {
		if(s == null) return "null";
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
			.replace("\n", "\\n").replace("\r", "\\r")
			.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "\"";
	}

	/**
	 * Builds e.g. try { window.Java.getObject('J3').complete.emit("Success"); } catch… with nulls
	 * as null, IObjects looked up by id, strings quoted, Script text raw and others by toString.
	 */
	public static void emit(IObject o, String signal, Object... args) {
		Javascript owner = o.getOwner();
		if(owner == null) {
			Console.log("Can't emit " + signal + " on " + o.getClass().getSimpleName() + " : object is not linked to a Javascript instance.");
			return;
		}
		
		StringBuilder b = new StringBuilder();
		b.append("try { ");
		b.append("window.Java.getObject('" + o.id() + "').");
		b.append(signal);
		b.append(".emit(");
		String sep = "";
		for(Object o2 : args) {
			if(o2 == null) { b.append(sep); b.append("null"); }
			else if(o2 instanceof IObject) {
				b.append(sep);
				b.append("window.Java.getObject('");
				b.append(((IObject)o2).id());
				b.append("') ");
			}
			else if(o2 instanceof String) { b.append(sep); b.append(stringify((String)o2)); }
			else if(o2 instanceof Script) { b.append(sep); b.append(((Script)o2).Text); }
			else { b.append(sep); b.append(o2.toString()); }
			sep = ",";
		}
		b.append(");");
		b.append("} catch(err) { console.log('Failed to emit " + signal + " : ' + err); } ");
		
		owner.execute(b.toString());
	}

	public void execute(final String s) {
		// Posted because WebView must be used on its UI thread; evaluateJavascript from KitKat on,
		// a javascript: URL before.
		webView.post(new Runnable() {
			@Override
			public void run() { try {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					webView.evaluateJavascript(s, null);
				else webView.loadUrl("javascript:" + s);
			} catch(Throwable t) {
				Crashlytics.logException(t);
				Console.error(t.getMessage());
			} }
		});
	}

	public static class Array<E> {
		public final E[] value;
		public Array(E[] v) { value = v; }

		@JavascriptInterface
		public int getLength() { return value.length; }
	}

	public static class IntArray extends Array<Integer> {
		public IntArray(Integer[] v) { super(v); }
		public IntArray(int[] v) {
			super(new Integer[v.length]);
			for(int n = 0; n<v.length; ++n)
				value[n] = v[n];
		}
		/**
		 * Reads size 4-byte ints at absolute offsets ptr, ptr+4 and so on, so the buffer's
		 * position stays put and its byte order decides the values.
		 */
		public IntArray(ByteBuffer buffer, int ptr, int size) {
			super(new Integer[size]);
			for(int n=0; n<size; ++n, ptr+=4)
				value[n] = buffer.getInt(ptr);
		}
		
		@JavascriptInterface
		public int at(int i) { return value[i]; }
	}

	public static class FloatArray extends Array<Float> {
		public FloatArray(Float[] v) { super(v); }
		public FloatArray(float[] v) {
			super(new Float[v.length]);
			for(int n = 0; n<v.length; ++n)
				value[n] = v[n];
		}
		public FloatArray(ByteBuffer buffer, int ptr, int size) {
			super(new Float[size]);
			for(int n=0; n<size; ++n, ptr+=4)
				value[n] = buffer.getFloat(ptr);
		}
		
		@JavascriptInterface
		public float at(int i) { return value[i]; }
	}

	public static class StringArray extends Array<String> {
		public StringArray(String[] v) { super(v); }
		public StringArray(int size) { super(new String[size]); }
		public StringArray(Collection<String> v) {
			super(v.toArray(new String[v.size()]));
		}
		
		@JavascriptInterface
		public String at(int i) { return value[i]; }

		public final static StringArray empty = new StringArray(0);
	}
	
	public static class Script {
		/**
		 * emit inserts this text unquoted, as a raw script expression.
		 */
		public Script(String text) { Text = text; }
		public final String Text;
	}
}
