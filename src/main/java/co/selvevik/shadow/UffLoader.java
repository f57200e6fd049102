/*
 * Loads UFF assets off the calling thread for script running in a WebView. _load opens a channel
 * from the app assets or from a resolved file path, starts a LoadThread on it and hands the thread
 * object back to JavaScript. init emits the script-side wrapper window.uffLoader.load, which reads
 * the result through getAsset and adapts the asset's array-returning methods with
 * window.Java.toArray.
 */
package co.selvevik.shadow;

import android.webkit.JavascriptInterface;

import co.selvevik.UffAsset;
import co.selvevik.android.FileSystem;
import co.selvevik.android.WorkerThread;

import com.crashlytics.android.Crashlytics;

import java.io.FileInputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class UffLoader
{
	final FileSystem fileSystem;

	public UffLoader( FileSystem fileSystem )
	{
		this.fileSystem = fileSystem;
	}

	/**
	 * Any failure while opening the source or starting the thread is reported to Crashlytics and
	 * yields null, which the script wrapper returns as null.
	 */
	@JavascriptInterface
	public Object _load( String path, boolean fromAssets )
	{
		try
		{
			ReadableByteChannel source = fromAssets ? Channels.newChannel( fileSystem.assets.open( path ) ) : new FileInputStream( fileSystem.resolve( path ) ).getChannel();
			LoadThread loader = new LoadThread( source );
			loader.start();
			return loader;
		}
		catch( Throwable e )
		{
			Crashlytics.logException( e );
		}

		return null;
	}

	@JavascriptInterface
	public Object _load( String path )
	{
		return _load( path , false );
	}

	/**
	 * fromAssets becomes false when omitted. getNodeMatrix picks a mode from time: null gives 0,
	 * undefined gives 1, and any other value gives 2 and passes time through.
	 */
	static public void init( StringBuilder prog )
	{
		prog.append("window.uffLoader.load = function( path, fromAssets ) {");
			prog.append(" var loader = this._load(path, (typeof(fromAssets) != \"undefined\") && fromAssets); if (!loader) return null;" );
			prog.append(" loader.getAsset = function() {");
			prog.append(" var asset = this._getAsset();" );

			prog.append("if ( asset ) {");
			prog.append("asset.getScanSkinColor = function() { return window.Java.toArray(this._getScanSkinColor()); };");

			prog.append("asset.getNodeMatrix = function(name, time, index) {");
				prog.append(" if(time === null) return  window.Java.toArray(this._getNodeMatrix(name, 0, 0, index)); ");
				prog.append(" if(time === undefined) return  window.Java.toArray(this._getNodeMatrix(name, 1, 0, index)); ");
				prog.append(" return window.Java.toArray(this._getNodeMatrix(name, 2, time, index)); };");
			prog.append("} ");
			prog.append(" return asset; }; ");

		prog.append(" return window.Java.init(loader); }; ");
	}

	public static class LoadThread extends WorkerThread
	{
		final private ReadableByteChannel source;
		/**
		 * Volatile because the worker thread writes it while the script thread reads it through
		 * _getAsset. It stays null until loading finishes, and stays null if loading fails.
		 */
		private volatile UffAsset asset;

		LoadThread( ReadableByteChannel source )
		{
			this.source = source;
			asset = null;
		}
		
		@JavascriptInterface
		public Object _getAsset()
		{
			return asset;
		}

		/**
		 * Try-with-resources closes the channel whether or not UffAsset.load throws.
		 */
		protected String execute() throws Exception
		{
			try(ReadableByteChannel channel = source)
			{
				asset = UffAsset.load( channel );
			}
			return null;
		}

		@Override
		public void interrupt()
		{
			super.interrupt();
		}
	}
}
