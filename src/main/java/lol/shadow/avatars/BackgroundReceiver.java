/*
 * Receives broadcasts and, for each one, asks BackgroundService to schedule its work; the static
 * block sets the Console tag before any log line.
 */
package lol.shadow.avatars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.selvevik.android.Console;

public class BackgroundReceiver extends BroadcastReceiver
{  
	static
	{
		Console.tag = "Shadow";
	}

  	public BackgroundReceiver()
  	{
		// Logs only in flavors other than app.
		if ( !"app".equals(BuildConfig.FLAVOR) ) Console.log("BackgroundReceiver created.");
	}

 	@Override
  	public void onReceive(Context context, Intent intent)
 	{
		String action = intent.getAction();
		// Logs every action except Wi-Fi state changes in the app flavor.
		if (!"android.net.wifi.STATE_CHANGE".equals(action) || !"app".equals(BuildConfig.FLAVOR))
			Console.log("BackgroundReceiver invoked for "+ action);
    	BackgroundService.schedule( context );
  	}
}
