/*
 * Decodes an image stream into a Bitmap with shared options; if decoding throws, it logs and
 * returns null.
 */
package co.selvevik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;

import java.io.InputStream;

public final class TextureIO {
	public static Bitmap load(InputStream st) {
		try { return BitmapFactory.decodeStream(st, null, options); }
		catch(Throwable t) {
			Crashlytics.logException(t);
			Console.log(t);
			return null;
		}
	}
	
	public static BitmapFactory.Options options = new BitmapFactory.Options();
	
	static {
		// Keeps color channels unscaled by alpha.
		options.inPremultiplied = false;
	}
}
