/*
 * Exposes a file API to JavaScript in a WebView, confined to the app's files directory, plus
 * blocking helpers for Java callers. Every relative path goes through resolve, which rejects any
 * path whose canonical form leaves that root. HTTP downloads and uploads, and zip extraction, run
 * on DownloadThread and ExtractThread workers, which are started and handed back to the script at
 * once. init emits script wrappers that fill in missing optional arguments and convert what the
 * underscore-prefixed bridge methods return. Text is encoded and decoded through one shared UTF-8
 * encoder and decoder, locked on each use, and GIF work goes to native functions from native-lib.
 */
package co.selvevik.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lol.shadow.avatars.Shadow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileSystem {
	/**
	 * Base directory for every relative path; resolve accepts only results at or below its
	 * canonical form.
	 */
	final File root;
	public final AssetManager assets;
	final Context context;
	/**
	 * Base URL that read falls back to when a local file is missing; null turns the fallback off.
	 */
	private final String liveServerUrl;

	public FileSystem(Context context, String liveServerUrl) {
		this.context= context;
		this.root= context.getFilesDir();
		this.liveServerUrl= liveServerUrl;
		this.assets= context.getAssets();
	}

	/**
	 * Appends script that defines wrappers on window.fileSystem, so the page must already have
	 * window.fileSystem and window.Java. Missing optional arguments become null or false before
	 * the bridge call, and files is serialized with JSON.stringify so the Java side receives a
	 * string. Results go back through window.Java.init or window.Java.toArray.
	 */
	public static void init(StringBuilder sb) {
		sb.append("window.fileSystem.download = function( path, url, body, files, resume ) {");
		sb.append("return window.Java.init( this._download(path, url, (typeof(body) != 'undefined') ? body : null, ((typeof(files) != 'undefined') && (files !== null)) ? JSON.stringify(files) : null, (typeof(resume) != 'undefined') && resume ) ); }; ");
		sb.append("window.fileSystem.extract = function( sourceFile, targetDir, fromAssets ) {");
		sb.append("return window.Java.init( this._extract(sourceFile, targetDir, (typeof(fromAssets) != 'undefined') && fromAssets ) ); }; ");

		sb.append("window.fileSystem.getFiles = function(dir) { return window.Java.toArray(this._getFiles(dir)); };");
		sb.append("window.fileSystem.getDirs = function(dir) { return window.Java.toArray(this._getDirs(dir)); };");

		sb.append("window.fileSystem.getGifInfo = function(path) { return window.Java.toArray(this._getGifInfo(path)); };");
	}

	// --- ---------------------------------------------------------------------------------
	// --- Common file operations
	// --- ---------------------------------------------------------------------------------

	public final File resolve(String p) {
		// Both sides are canonicalized, so ".." and symbolic links are collapsed before comparing,
		// and the separator suffix stops a sibling such as "files2" from matching "files". For
		// example, with root /data/files, "a/../b" becomes /data/files/b and is accepted, while
		// "../x" becomes /data/x and throws. The returned File is the uncanonicalized one.
		File file= new File(root, p);
		try {
			String base= root.getCanonicalPath();
			String path= file.getCanonicalPath();
			if (path.equals(base) || path.startsWith(base + File.separator)) {
				return file;
			}
		} catch (IOException ex) {
			throw new IllegalArgumentException(p, ex);
		}
		throw new IllegalArgumentException("Path outside of files directory : " + p);
	}

	/**
	 * Shared between threads; charset coders keep internal state and are not safe for concurrent
	 * use, so every use locks on the instance.
	 */
	static final CharsetDecoder utf8decoder;
	static final CharsetEncoder utf8encoder;
	static {
		// Runs when the class is initialized, so the native methods are bound before any call; if
		// the library is missing, class initialization fails.
		System.loadLibrary("native-lib");
		Charset charset= Charset.forName("UTF-8");
		utf8decoder= charset.newDecoder();
		utf8encoder= charset.newEncoder();
	}

	/**
	 * encode returns a buffer whose remaining bytes are exactly the encoded length, which is
	 * copied into a right-sized array. Input the encoder reports as unmappable, such as a lone
	 * surrogate, and a null string both end in the catch and give null.
	 */
	public static byte[] toUtf8(String s) {
		try {
			ByteBuffer bb;
			synchronized (utf8encoder) {
				bb= utf8encoder.encode(CharBuffer.wrap(s));
			}
			byte[] res= new byte[bb.remaining()];
			bb.get(res);
			return res;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * transferTo may move fewer bytes than asked, so the loop advances by the count it actually
	 * moved until the whole source size is copied. The destination is truncated first, and both
	 * channels are closed even on failure.
	 */
	public static void copy(File sourceFile, File destFile) throws Exception {
		try (FileChannel source = new FileInputStream(sourceFile).getChannel(); FileChannel destination = new FileOutputStream(destFile).getChannel()) {
			long size= source.size();
			for (long count= 0; count < size; count+= source.transferTo(count, size, destination)) {
				// iterate
			}
		}
	}

	/**
	 * resolve is called without a catch here, so a path outside the root comes out as
	 * IllegalArgumentException instead of false. An existing destination file is deleted only when
	 * overwrite is set. Missing parent directories are created only when the destination does not
	 * exist. The final renameTo does not copy data, and its result is the method's result.
	 */
	@JavascriptInterface
	public boolean moveFile(String from, String to, boolean overwrite) {
		File src= resolve(from);
		if (!src.isFile()) {
			return false;
		}
		File dst= resolve(to);
		if (dst.isFile()) {
			if (!overwrite) {
				Console.log("[FS] Can't move " + from + " to " + to + " without overwriting");
				return false;
			} else if (!dst.delete()) {
				Console.log("[FS] Can't move " + from + " to " + to + " : failed to delete existing file.");
				return false;
			}
		} else {
			File dir= dst.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				Console.log("[FS] Can't move " + from + " to " + to + " : failed to create directory.");
				return false;
			}
		}
		return src.renameTo(dst);
	}

	/**
	 * A null or empty path, or one that resolve rejects, gives false instead of an exception.
	 */
	@JavascriptInterface
	public boolean isFile(String path) {
		if ((path == null) || path.isEmpty()) {
			return false;
		}
		try {
			File file= resolve(path);
			return file.isFile();
		} catch (Throwable ex) {
			return false;
		}
	}

	@JavascriptInterface
	public boolean isDir(String path) {
		if ((path == null) || path.isEmpty()) {
			return false;
		}
		try {
			File file= resolve(path);
			return file.isDirectory();
		} catch (Throwable ex) {
			return false;
		}
	}

	@JavascriptInterface
	public boolean deleteFile(String path) {
		if ((path == null) || path.isEmpty()) {
			return false;
		}
		try {
			File file= resolve(path);
			// File.delete also removes an empty directory, so this returns true for one.
			return file.delete();
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * Script entry point; a path resolve rejects and any exception from the recursive delete both
	 * give false.
	 */
	@JavascriptInterface
	public boolean deleteDir(String path) {
		if ((path == null) || path.isEmpty()) {
			return false;
		}
		try {
			File file= resolve(path);
			return deleteDir(file);
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be removed, which can leave
	 * part of the tree behind. A plain file is deleted directly, and a path that does not exist
	 * gives false.
	 */
	static public boolean deleteDir(File dir) throws Exception {
		if (dir.isDirectory()) {
			File[] children= dir.listFiles();
			for (File child : children) {
				if (!deleteDir(child)) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Lists only the names of regular files directly inside the directory, in the order listFiles
	 * gives. Any failure, including a missing directory, returns the shared empty array, so the
	 * script cannot tell "missing" from "empty".
	 */
	@JavascriptInterface
	public Object _getFiles(String path) {
		try {
			File dir= resolve(path);
			if (!dir.isDirectory()) {
				throw new FileNotFoundException(path);
			}
			File[] files= dir.listFiles();
			ArrayList<String> result= new ArrayList<>(files.length);
			for (File file : files) {
				if (file.isFile()) {
					result.add(file.getName());
				}
			}
			return new Javascript.StringArray(result);
		} catch (Throwable ex) {
			return Javascript.StringArray.empty;
		}
	}

	/**
	 * Same as _getFiles, but keeps only subdirectory names.
	 */
	@JavascriptInterface
	public Object _getDirs(String path) {
		try {
			File dir= resolve(path);
			if (!dir.isDirectory()) {
				throw new FileNotFoundException(path);
			}
			File[] files= dir.listFiles();
			ArrayList<String> result= new ArrayList<>(files.length);
			for (File file : files) {
				if (file.isDirectory()) {
					result.add(file.getName());
				}
			}
			return new Javascript.StringArray(result);
		} catch (Throwable ex) {
			return Javascript.StringArray.empty;
		}
	}

	/**
	 * When shared, builds a content URI through FileProvider using the authority from
	 * Shadow.getFileProviderAuthority, and logs and returns null if the provider refuses the file.
	 * Otherwise returns a file URI, and an exception from resolve is not caught on that branch.
	 */
	@JavascriptInterface
	public String uri(String path, boolean shared) {
		if (shared) {
			try {
				return FileProvider.getUriForFile(this.context, Shadow.getFileProviderAuthority(), resolve(path)).toString();
			} catch (Exception ex) {
				Console.log("[APP] Unable to share file " + path + " : " + ex.getMessage());
				return null;
			}
		} else {
			return Uri.fromFile(resolve(path)).toString();
		}
	}

	@JavascriptInterface
	public String uri(String path) {
		return uri(path, false);
	}

	/**
	 * Tries one source in this order: the assets when fromAssets is set, otherwise a local file,
	 * otherwise liveServerUrl. The bytes are decoded as UTF-8. Every failure, including malformed
	 * UTF-8 and paths outside the root, ends as null.
	 */
	@JavascriptInterface
	public String read(String path, boolean fromAssets) {
		if ((path == null) || path.isEmpty()) {
			return null;
		}
		try {
			ByteBuffer data;
			if (fromAssets) {
				try (InputStream is= assets.open(path)) {
					// The buffer is sized from available(), and the loop reads until it is full,
					// because a channel read can return fewer bytes. End of stream before that
					// throws, which the outer catch turns into null.
					data= ByteBuffer.allocate(is.available());
					ReadableByteChannel channel= Channels.newChannel(is);
					while (data.remaining() > 0) {
						if (channel.read(data) < 0) {
							throw new Exception();
						}
					}
				}
			} else {
				File file= resolve(path);
				if (file.isFile()) {
					data= ByteBuffer.allocate((int) file.length());
					try (FileInputStream fis= new FileInputStream(file)) {
						FileChannel channel= fis.getChannel();
						while (data.remaining() > 0) {
							if (channel.read(data) < 0) {
								return null;
							}
						}
					}
				} else {
					// Reached only when no local file exists, so a local copy always takes
					// priority over the server.
					if (liveServerUrl == null) {
						return null;
					}
					String baseUrl= liveServerUrl;
					if ((!baseUrl.endsWith("/")) && (!path.startsWith("/"))) {
						baseUrl+= "/";
					}
					URL url= new URL(baseUrl + path);
					URLConnection connection= url.openConnection();
					connection.setUseCaches(false);
					connection.setRequestProperty("User-Agent", Shadow.getUserAgent(this.context));
					int length= connection.getContentLength();
					try (InputStream is= connection.getInputStream()) {
						// getContentLength is -1 when the server sends no length. In that case the
						// stream is read to its end in 4096-byte chunks, and a known length is
						// read into an exact-size buffer.
						if (length < 0) {
							// chunked or unknown length: read to the end
							ByteArrayOutputStream bytes= new ByteArrayOutputStream();
							byte[] buffer= new byte[4096];
							for (int count; (count= is.read(buffer)) >= 0;) {
								bytes.write(buffer, 0, count);
							}
							data= ByteBuffer.wrap(bytes.toByteArray());
						} else {
							data= ByteBuffer.allocate(length);
							ReadableByteChannel channel= Channels.newChannel(is);
							while (data.remaining() > 0) {
								if (channel.read(data) < 0) {
									throw new Exception();
								}
							}
						}
					}
				}
			}
			// A filled buffer has its position at the end, and decode reads from position to
			// limit, so the position is rewound first. The wrapped buffer is already at 0.
			data.position(0);
			synchronized (utf8decoder) {
				return utf8decoder.decode(data).toString();
			}
		} catch (Throwable ex) {
			return null;
		}
	}

	@JavascriptInterface
	public String read(String path) {
		return read(path, false);
	}

	@JavascriptInterface
	public boolean write(String path, String text) {
		return write(path, text, false);
	}

	/**
	 * Creates missing parent directories and then writes the UTF-8 bytes, appending or truncating
	 * according to append. A null text, a text that cannot be encoded or an I/O failure is
	 * reported to Crashlytics, logged, and turned into false.
	 */
	@JavascriptInterface
	public boolean write(String path, String text, boolean append) {
		if ((path == null) || path.isEmpty()) {
			return false;
		}
		try {
			File file= resolve(path);
			file.getParentFile().mkdirs();
			ByteBuffer bytes;
			synchronized (utf8encoder) {
				bytes= utf8encoder.encode(CharBuffer.wrap(text));
			}
			try (FileChannel channel= new FileOutputStream(file, append).getChannel()) {
				channel.write(bytes);
			}
			return true;
		} catch (Throwable ex) {
			Crashlytics.logException(ex);
			Console.error("Error writing", path, ex);
			return false;
		}
	}

	/**
	 * Resolves every path and parses files before any network work starts, so a bad path or a bad
	 * files value returns null without starting a thread. A null destPath leaves dst null, which
	 * makes the worker keep the response in memory and return it as text.
	 */
	@JavascriptInterface
	public Object _download(String destPath, String urlS, String body, String filesJson, boolean resume) {
		/*
		 * files can be specified as an array of file(s) to associate with a POST download, in this case, the name of the form field for the file will be "uploadFile".
		 * It can also be specified as an object associating form name with a file. This can be used to upload multiple files.
		 */
		try {
			File dst= null;
			if (destPath != null) {
			    dst= resolve(destPath);
			}

			URL url= new URL(urlS);

			ArrayList<FileUpload> files= null;
			if (filesJson != null) {
				files= new ArrayList<>();
				try {
					// The object form is tried first, mapping each field name to a path, as in
					// {"avatar":"img/a.png"}. If that does not parse, the array form gives every
					// file the default field name, as in ["a.png","b.png"]. If the array parse
					// also fails, the outer catch returns null.
					JSONObject filesObject= new JSONObject(filesJson);
					Iterator<String> keys= filesObject.keys();
					while (keys.hasNext()) {
						String name= keys.next();
						String path= filesObject.getString(name);
						files.add(new FileUpload(resolve(path), name));
					}
				} catch (JSONException ex) {
					JSONArray filesArray= new JSONArray(filesJson);
					for (int i= 0, l= filesArray.length(); i < l; ++i) {
						String path= filesArray.getString(i);
						files.add(new FileUpload(resolve(path)));
					}
					Crashlytics.logException(ex);
				}
			}

			// The thread is built before hashing so the resume fields can be filled in before
			// start.
			DownloadThread thread= new DownloadThread(this, dst, url, body, files);

			// The MD5 of the partial file, together with its length, is later sent as
			// X-Resume-Hash and X-Resume-Offset so the server can check the prefix it would
			// continue from. If hashing fails, the download just starts without resume.
			if (resume && dst.isFile()) {
				try (FileInputStream fis= new FileInputStream(dst)) {
					MessageDigest md= MessageDigest.getInstance("MD5");
					md.reset();
					byte[] buffer= new byte[32768]; // 8 pages
					int n;
					while ((n= fis.read(buffer)) >= 0) {
						md.update(buffer, 0, n);
					}
					byte[] hashBytes= md.digest();
					StringBuilder hash= new StringBuilder(2 * hashBytes.length);
					final String hex= "0123456789ABCDEF";
					for (int i= 0; i < hashBytes.length; i++) {
						// Masking turns a signed byte into 0..255 so each half indexes the hex
						// table; for example -1 becomes 255, which is written as "FF".
						int bite= hashBytes[i] & 0xFF;
						hash.append(hex.charAt(bite >>> 4));
						hash.append(hex.charAt(bite & 0x0F));
					}
					thread.resumeOffset= dst.length();
					thread.resumeHash= hash.toString();
				} catch (Exception ex) {
					Console.log("Can't resume : " + ex.toString());
				}
			}

			// Returns the running thread at once; the script wrapper passes it to
			// window.Java.init.
			thread.start();
			return thread;
		} catch (Throwable ex) {
			return null;
		}
	}

	@JavascriptInterface
	public Object _download(String path, String url) {
		return _download(path, url, null, null, false);
	}

	/**
	 * Describes one multipart part: the file, its form field name, and its MIME type, which
	 * defaults to application/octet-stream. The default field name is "uploadFile".
	 */
	public static class FileUpload {
		public final File file;
		public final String name;
		public final String mimeType;

		public FileUpload(File file) {
			this.file= file;
			name= "uploadFile";
			mimeType= "application/octet-stream";
		}

		public FileUpload(File file, String name) {
			this.file= file;
			this.name= name;
			mimeType= "application/octet-stream";
		}

		public FileUpload(File file, String name, String mimeType) {
			this.file= file;
			this.name= name;
			this.mimeType= mimeType;
		}
	}

	/**
	 * Runs a single HTTP request on a worker thread and writes the response to file, or buffers it
	 * in memory when file is null. The resume fields and ifModifiedSince must be set before start,
	 * because execute only reads them.
	 */
	public static class DownloadThread extends WorkerThread {
		File file;
		URL url;
		String body;
		List<FileUpload> files;
		String userAgent;
		ConnectivityManager connectivityManager;
		long resumeOffset= 0;
		String resumeHash= null;
		public Date ifModifiedSince= null;
		Map<String, String> responseHeaders;

		/**
		 * Returns null until a successful response has been received, and header names are matched
		 * without regard to case.
		 */
		@JavascriptInterface
		public String getResponseHeader(String key) {
			if (responseHeaders == null) {
				return null;
			}
			return responseHeaders.get(key);
		}

		/**
		 * Takes the user agent and the connectivity manager from the context here, so the worker
		 * thread never needs the context itself.
		 */
		public DownloadThread(FileSystem fs, File file, URL url, String body, List<FileUpload> files) {
			this.file= file;
			this.url= url;
			this.body= body;
			this.files= files;
			userAgent= Shadow.getUserAgent(fs.context);
			connectivityManager= (ConnectivityManager) fs.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		@Override
		protected String execute() throws Exception {
			// A single 60-second deadline is shared by all retries after an unknown-host error.
			return execute(0, System.currentTimeMillis() + 60000 /* 1 minute timeout */);
		}

		/**
		 * Chooses the request form: a multipart POST whenever files is non-null (even an empty
		 * list), a urlencoded POST when only body is set, and a GET otherwise. Resume headers are
		 * added in all three cases when an offset and hash exist.
		 */
		private String execute(int attempt, long deadline) throws Exception {
			HttpURLConnection connection= (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", userAgent);
			if (ifModifiedSince != null && file != null && file.isFile()) {
				// Formats the header as an English GMT date, for example "Tue, 05 Mar 2019
				// 10:00:00 GMT". The fixed locale keeps day and month names in English.
				SimpleDateFormat format= new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("GMT"));
				connection.setIfModifiedSince(ifModifiedSince.getTime());
				connection.setRequestProperty("If-Modified-Since", format.format(ifModifiedSince) + " GMT");
			}
			if (files != null) {
				// A random boundary makes it unlikely that the delimiter appears inside uploaded
				// data.
				String delim= "---------------" + UUID.randomUUID().toString();
				// Each part starts with CRLF, "--", the boundary and CRLF; the leading CRLF also
				// ends the previous part's data.
				byte[] rawDelim= toUtf8("\r\n--" + delim + "\r\n");
				byte[] buffer= new byte[4096];
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + delim);
				if ((resumeOffset > 0) && (resumeHash != null)) {
					connection.setRequestProperty("X-Resume-Offset", Long.toString(resumeOffset));
					connection.setRequestProperty("X-Resume-Hash", resumeHash);
				}
				try (OutputStream out= connection.getOutputStream()) {
					for (FileUpload upload : files) {
						// Cancelling skips the remaining files, but the closing boundary below is
						// still written.
						if (cancelled) {
							break;
						}

						File file= upload.file;
						String name= file.getName();

						String meta;
						meta= "Content-Disposition: form-data; name=\"" + upload.name + "\"; filename=\"" + name + "\"\r\n";
						meta+= "Content-Type: " + upload.mimeType + "\r\n";
						meta+= "Content-Length: " + file.length() + "\r\n";
						meta+= "\r\n";

						out.write(rawDelim);
						out.write(toUtf8(meta));

						try (FileInputStream fileInput= new FileInputStream(file)) {
							while (true) {
								int bytes= fileInput.read(buffer);
								if (bytes < 0) {
									break;
								} else if (bytes > 0) {
									out.write(buffer, 0, bytes);
								}
							}
						}
					}
					// Splits body on '&' and then on the first '='. For example, "a=1&b&c=x=y"
					// yields a="1", b="" and c="x=y". Keys and values are written as given, with
					// no URL decoding.
					if (body != null) {
						int key_idx= 0;
						while ((key_idx < body.length()) && !cancelled) {
							int item_idx= body.indexOf('&', key_idx);
							if (item_idx < 0) {
								item_idx= body.length();
							}
							int val_idx= body.indexOf('=', key_idx);
							if ((val_idx < 0) || (val_idx > item_idx)) {
								val_idx= item_idx;
							}
							String key= body.substring(key_idx, val_idx);
							String value= (val_idx < item_idx) ? body.substring(val_idx + 1, item_idx) : "";
							key_idx= item_idx + 1;

							String meta= "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n";
							meta+= value;

							out.write(rawDelim);
							out.write(toUtf8(meta));
						}
					}
					// The final boundary ends with "--" to close the multipart body.
					out.write(toUtf8("\r\n--" + delim + "--\r\n"));
					out.flush();
				}
			} else if (body != null) {
				// Content-Length counts the UTF-8 bytes, not the characters; for example, "é=1" is
				// 4 bytes but 3 characters.
				byte[] rawBody= toUtf8(body);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", String.valueOf(rawBody.length));
				if ((resumeOffset > 0) && (resumeHash != null)) {
					connection.setRequestProperty("X-Resume-Offset", Long.toString(resumeOffset));
					connection.setRequestProperty("X-Resume-Hash", resumeHash);
				}
				// If the request is cancelled here, the body is never sent, and the check below
				// returns null.
				if (!cancelled) {
					try (OutputStream out= connection.getOutputStream()) {
						out.write(rawBody);
						out.flush();
					}
				}
			} else {
				connection.setRequestMethod("GET");
				if ((resumeOffset > 0) && (resumeHash != null)) {
					connection.setRequestProperty("X-Resume-Offset", Long.toString(resumeOffset));
					connection.setRequestProperty("X-Resume-Hash", resumeHash);
				}
			}
			if (cancelled) {
				return null;
			}
			// Only UnknownHostException is retried. Any other failure, including HTTP errors
			// thrown by download, goes back to the caller.
			try {
				return download(connection);
			} catch (UnknownHostException ex) {
				if (System.currentTimeMillis() > deadline) {
					Console.log("[FS] download timed out for " + url.toString());
					throw ex;
				}
				if (attempt == 0) {
					Console.log("[FS] UnknownHostException while downloading " + url.toString());
				}
				// Polls every 250 ms until the device is back online, the request is cancelled, or
				// the deadline passes.
				while (true) {
					if (cancelled) {
						return null;
					}
					if (System.currentTimeMillis() > deadline) {
						Console.log("[FS] download timed out for " + url.toString());
						throw ex;
					}
					Thread.sleep(250);
					if (!Shadow.isOffline(connectivityManager)) {
						break;
					}
				}
				// Recursion builds a fresh connection and resends the whole body, because an
				// HttpURLConnection carries only one request.
				return execute(attempt + 1, deadline);
			}
		}

		/**
		 * Follows 301 and 302 responses, returns null for 304, and turns 4xx and 5xx into
		 * exceptions. Any other status has its body streamed to the file or to memory.
		 */
		private String download(HttpURLConnection connection) throws Exception {
			int responseCode= connection.getResponseCode();

			// Each hop is a new request that carries only the user agent, without the original
			// body, resume headers or If-Modified-Since. The method then recurses on the new
			// connection.
			if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
				String newUrl= connection.getHeaderField("location");
				Console.log("[FS] Download redirected to " + newUrl);
				URL url= new URL(newUrl);
				HttpURLConnection newConnection= (HttpURLConnection) url.openConnection();
				newConnection.setUseCaches(false);
				newConnection.setRequestProperty("User-Agent", userAgent);
				return download(newConnection);
			}

			// On 304 the existing file is left untouched and no response headers are stored.
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
				return null;
			}

			// For an XML error body, a root element named Error with code and message attributes
			// becomes "API Error #code : message". Any other root name is appended to the message,
			// as in "HTTP 404 : Not Found : NotFound".
			if ((responseCode >= 400) && (responseCode < 600)) {
				String contentTypeString= connection.getHeaderField("Content-Type");
				String msg= "HTTP " + responseCode + " : " + connection.getResponseMessage();

				if ((contentTypeString != null) && contentTypeString.toLowerCase().contains("xml")) {
					DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
					try {
						// The feature name is specific to Xerces; a parser that does not know it
						// throws, and parsing then goes on with entity expansion off.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ex) {
						// feature not supported by this parser
					}
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder= factory.newDocumentBuilder();
					Document doc;
					try (InputStream errorStream= connection.getErrorStream()) {
						doc= builder.parse(errorStream);
					}
					Element root= doc.getDocumentElement();

					if (root.getNodeName().equals("Error")) {
						String code= root.getAttribute("code");
						String message= root.getAttribute("message");
						Console.log("Request error url " + connection.getURL());
						Console.log("API Error #" + code + " : " + message);
						throw new Exception("API Error #" + code + " : " + message);
					} else {
						msg+= " : " + root.getNodeName();
					}
				}
				Console.log("Failed to download " + url.toString() + " : " + msg);
				throw new Exception(msg);
			} else {
				try (InputStream in= connection.getInputStream()) {
					int len= connection.getContentLength();
					OutputStream out;
					ByteArrayOutputStream memory= null;

					// Stores the header snapshot before anything is written, so getResponseHeader
					// works even if the copy fails. The null key, which holds the status line, is
					// skipped.
					responseHeaders= new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for (String key : connection.getHeaderFields().keySet()) {
						if (key != null) {
							responseHeaders.put(key, connection.getHeaderField(key));
						}
					}

					// Appends only when the server answers X-Resume: true and a partial file
					// exists. Otherwise parent directories are created and the file is truncated,
					// unless X-Resume is true for a file that does not exist yet.
					if (file != null) {
						String resumeHeader= responseHeaders.get("X-Resume");
						if (file.isFile() && (resumeHeader != null) && resumeHeader.equalsIgnoreCase("true")) {
							Console.log("Resuming file download : " + len + " bytes.");
							// A zero-length resumed response means nothing is left to append, so
							// out stays null and the copy loop is skipped.
							if (len != 0) {
								out= new FileOutputStream(file, true);
							} else {
								out= null;
							}
						} else {
							file.getParentFile().mkdirs();
							out= new FileOutputStream(file, ((resumeHeader != null) && resumeHeader.equalsIgnoreCase("true")));
						}
					} else {
						memory= new ByteArrayOutputStream();
						out= memory;
					}

					if (out != null) {
						try (OutputStream output= out) {
							byte[] buf= new byte[4096];
							int pos= 0;
							long last= 0;
							// Progress is reported at most about every 100 ms, with len -1 when
							// the length is unknown. Cancelling stops the copy and keeps whatever
							// was already written.
							while (true) {
								int bytes= in.read(buf);
								if ((bytes < 0) || cancelled) {
									break;
								} else if (bytes == 0) {
									wait(100);
								} else {
									output.write(buf, 0, bytes);
									pos+= bytes;
									long time= System.currentTimeMillis();
									if (time > (last + 100)) {
										onProgress("Downloading", pos, len);
										last= time;
									}
								}
							}
						}
					}

					// Only in-memory downloads return text, decoded as UTF-8; file downloads
					// return null.
					if (memory != null) {
						return memory.toString("UTF-8");
					}
				}
			}
			return null;
		}
	}

	/**
	 * Unzips a stream into a target directory on a worker thread. The thread takes ownership of
	 * the stream and closes it when it finishes.
	 */
	public static class ExtractThread extends WorkerThread {
		InputStream source;
		File target;

		public ExtractThread(InputStream source, File target) {
			this.source= source;
			this.target= target;
		}

		@Override
		protected String execute() throws Exception {
			try (ZipInputStream zis= new ZipInputStream(source)) {
				byte[] buffer= new byte[32768];
				// The trailing separator on both sides stops a sibling such as "out2" from passing
				// as "out". Backslashes are turned into '/' so Windows-style entry names still
				// nest. An entry like "../x" throws and stops extraction, and files written before
				// it remain.
				String targetPath= target.getCanonicalPath() + File.separator;
				while (true) {
					if (cancelled) {
						break;
					}
					ZipEntry zipEntry= zis.getNextEntry();
					if (zipEntry == null) {
						break;
					}
					File file= new File(target, zipEntry.getName().replace('\\','/'));
					// entries must stay inside the target directory
					if (!(file.getCanonicalPath() + File.separator).startsWith(targetPath)) {
						throw new IOException("Zip entry outside of target directory : " + zipEntry.getName());
					}
					if (zipEntry.isDirectory()) {
						file.mkdirs();
					} else {
						file.getParentFile().mkdirs();
						try (FileOutputStream fos = new FileOutputStream(file)) {
							while (true) {
								int len= zis.read(buffer);
								if (len < 0) {
									break;
								}
								fos.write(buffer, 0, len);
							}
						}
					}
					zis.closeEntry();
				}
			}
			source.close();
			return null;
		}
	}

	/**
	 * resolve(target) and resolve(source) are called outside the caught exception types, so a
	 * rejected path surfaces as an exception. A source that cannot be opened returns null, and
	 * otherwise the started thread is returned.
	 */
	@JavascriptInterface
	public Object _extract(String source, String target, boolean fromAssets) {
		File t= resolve(target);
		ExtractThread thread;
		if (fromAssets) {
			try {
				thread= new ExtractThread(assets.open(source), t);
			} catch (IOException e) {
				return null;
			}
		} else {
			try {
				File s= resolve(source);
				thread= new ExtractThread(new FileInputStream(s), t);
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		thread.start();
		return thread;
	}

	/**
	 * The paths are checked and the caption image is decoded before the native call, and error
	 * strings are returned for a missing source or caption. The native call's string is returned
	 * as is. The bitmap is recycled straight after the native call, so nothing may use it
	 * afterwards.
	 */
	@JavascriptInterface
	public String createGifWithCaption(String source, String caption, String target, int start, int end) {
		File sourceGif= resolve(source);
		File captionImage= resolve(caption);
		File targetGif= resolve(target);
		if (!sourceGif.exists())
			return "Invalid of missing source Gif file.";
		if (!captionImage.exists())
			return "Invalid of missing caption image file.";
		File dir= targetGif.getParentFile();
		if (!dir.isDirectory())
			dir.mkdirs();
		Bitmap caption_bmp= BitmapFactory.decodeFile(captionImage.getAbsolutePath());
		if (caption_bmp == null)
			return "Invalid of missing caption image file.";
		Console.log("Creating GIF with caption " + caption_bmp.getWidth() + "x" + caption_bmp.getHeight() + " : " + start + "..." + end);
		String err= createGifWithCaption(sourceGif.getAbsolutePath(), caption_bmp, targetGif.getAbsolutePath(), start, end);
		caption_bmp.recycle();
		return err;
	}

	@JavascriptInterface
	public String createGifWithCaption(String source, String caption, String target) {
		// start 0 and end -1 are passed to the native call unchanged.
		return createGifWithCaption(source, caption, target, 0, -1);
	}

	/**
	 * Passes a five-int array for the native call to fill and returns it to the script. A null
	 * error string counts as success; a missing file or an error string gives null.
	 */
	@JavascriptInterface
	public Object _getGifInfo(String name) {
		File gifFile= resolve(name);
		if (!gifFile.exists()) {
			Console.log("Invalid of missing source Gif file.");
			return null;
		}
		int[] info= new int[5];
		String err= getGifInfo(gifFile.getAbsolutePath(), info);
		if (err == null) {
			return new Javascript.IntArray(info);
		}
		Console.log("Failed to read Gif info : " + err);
		return null;
	}

	private static native String createGifWithCaption(String source, Bitmap caption, String target, int start, int end);

	private static native String getGifInfo(String source, int[] out);

	// --- Sync file operations

	@SuppressWarnings("unused")
	public String loadFile(URL url, String body, List<FileUpload> files) {
		if (url == null) {
			return null;
		}
		// A null file makes the DownloadThread keep the response in memory. The text comes back
		// through the AtomicReference and is used only when executeBlocking returns true.
		AtomicReference<String> data= new AtomicReference<>(null);
		DownloadThread loadThread= new DownloadThread(this, null, url, body, files);
		if (loadThread.executeBlocking(data)) {
			return data.get();
		}
		return null;
	}

	@SuppressWarnings("unused")
	public String loadFile(String urlS, String body, List<FileUpload> files) {
		if (urlS == null) {
			return null;
		}
		try {
			URL url= new URL(urlS);
			return loadFile(url,body, files);
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	@SuppressWarnings("unused")
	public String loadFile(URL baseUrl, String url, String body, List<FileUpload> files) {
		if (baseUrl == null) {
			return null;
		}
		if (url == null) {
			return null;
		}
		try {
			URL r= new URL(baseUrl, url);
			return loadFile(r, body, files);
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	@SuppressWarnings("unused")
	public String loadFile(String baseUrl, String url, String body, List<FileUpload> files) {
		if (baseUrl == null) {
			return null;
		}
		try {
			URL b= new URL(baseUrl);
			return loadFile(b, url, body, files);
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	static public URL combine(String baseUrl, String url) {
		try {
			URL base= new URL(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
			return new URL(base, url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Downloads only when no local file exists, and ignores whether the download succeeded. The
	 * caller must check that the returned file exists.
	 */
	@SuppressWarnings("unused")
	public File getFile(String path, URL url) {
		File file= resolve(path);
		if (!file.isFile() && url != null) {
			DownloadThread thread= new DownloadThread(this, file, url, null, null);
			thread.executeBlocking();
		}
		return file;
	}

	/**
	 * A null or malformed URL just returns the resolved local file, with no download.
	 */
	@SuppressWarnings("unused")
	public File getFile(String path, String urlS) {
		if (urlS == null) {
			return resolve(path);
		}
		try {
			URL url= new URL(urlS);
			return getFile(path, url);
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			return resolve(path);
		}
	}

	@SuppressWarnings("unused")
	public File getFile(String path, URL baseUrl, String url) {
		if (baseUrl == null) {
			return resolve(path);
		}
		if (url == null) {
			return resolve(path);
		}
		try {
			URL r= new URL(baseUrl, url);
			return getFile(path, r);
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			return resolve(path);
		}
	}

	@SuppressWarnings("unused")
	public File getFile(String path, String baseUrl, String url) {
		if (baseUrl == null) {
			return resolve(path);
		}
		try {
			URL b= new URL(baseUrl);
			return getFile(path, b, url);
		} catch (MalformedURLException e) {
			Crashlytics.logException(e);
			return resolve(path);
		}
	}
}
