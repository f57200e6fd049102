/*
 * Base for background jobs that report to page script. run calls the subclass's execute. It then
 * emits complete with the result, or "Success" when null, or emits error with the exception's
 * message and class. This happens once a Javascript owner is linked. The executeBlocking variants
 * run execute on the calling thread and report only through their return value. cancel unlinks the
 * owner, so run emits nothing.
 */
package co.selvevik.android;

import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.atomic.AtomicReference;

import lol.shadow.avatars.BuildConfig;

public abstract class WorkerThread extends Thread implements Javascript.IObject {
	
	protected String javascriptId;
	protected volatile boolean cancelled = false;
	protected volatile Javascript javascript = null;
	/**
	 * Names the Signal fields window.Java.init creates for this object.
	 */
	private final static String _signals = "progress;complete;error";

	protected WorkerThread() {}
	
	@JavascriptInterface
	public String id() { return javascriptId; }
	
	@Override
	public void init(Javascript owner, String id) {
		javascript = owner;
		javascriptId = id;
	}
	
	public Javascript getOwner() { return javascript; }
	
	@JavascriptInterface
	public void cancel() {
		javascript = null;
		cancelled = true;
	}
	
	public String executeThrowing() throws Exception { return execute(); }

	public boolean executeBlocking() {
		try { execute(); return true; }
		catch(Exception t) {
			Crashlytics.logException(t);
			if( "dev".equals(BuildConfig.FLAVOR) )
				Console.log("WorkerThread.execute() failed : " + t.toString());
			return false;
		}
	}
	public boolean executeBlocking(AtomicReference<String> out) {
		try { out.set(execute()); return true; }
		catch(Exception t) {
			Crashlytics.logException(t);
			return false;
		}
	}
	
	@Override
	public final void run() {
		String signal = null, msg;
		try {
			msg = execute();
			if(msg == null)
				msg = "Success";
			signal = "complete";
		}
		catch(Throwable t) {
			Console.log("WorkerThread failed : " + signal);
			for(StackTraceElement s: t.getStackTrace())
				Console.log(s);
			Crashlytics.logException(t);
			// Example: an IOException with message "disk" gives "disk (IOException)".
			msg = t.getMessage() + " (" + t.getClass().getSimpleName() + ")";
			signal = "error";
		}
		// Checked here and on every poll, so a cancelled job ends without emitting.
		if(cancelled) return;
		try { 
			// Polls every 20 ms, since execute may finish before the object is registered with a
			// Javascript owner.
			while(javascript == null) {	// wait until the object is linked to a Javascript instance
				if(cancelled) return;
				sleep(20);
			}
			Javascript.emit(this, signal, msg);
		}
		catch(InterruptedException ie) {
			Console.log("Can't emit " + signal + " on " + this.getClass().getSimpleName() + " : no Javascript");
		}
	}

	/**
	 * Emits only while linked; the action arrives quoted, the counts as numbers.
	 */
	protected void onProgress(String completedAction, int completedTries, int nTries) {
		if(javascript != null)
			Javascript.emit(this, "progress", completedAction, completedTries, nTries);
	}
	
	protected abstract String execute() throws Exception;
	
	@JavascriptInterface
	public String signals() { return _signals; }
}
