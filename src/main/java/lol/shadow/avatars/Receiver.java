/*
 * Handles an incoming broadcast that carries a referrer extra. It logs the referrer fields and
 * keeps the referrer in a static field for later reads. When the referrer is non-empty, it
 * forwards it as a local shadow.intent.action.OPEN_URI broadcast whose data is the referrer parsed
 * as a URI and whose extra holds the original action.
 */
package lol.shadow.avatars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import co.selvevik.android.Console;

public class Receiver extends BroadcastReceiver {
    public static String referrerString;

    public Receiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String referrerString = extras.getString("referrer");
        Console.log("[Install] Intent.EXTRA_REFERRER is " + extras.getString(Intent.EXTRA_REFERRER));
        Console.log("[Install] Intent.EXTRA_REFERRER_NAME is " + extras.getString(Intent.EXTRA_REFERRER_NAME));
        Console.log("[Install] Referrer is " + referrerString);
        // The static field is overwritten on every broadcast, with null when the extra is absent.
        Receiver.referrerString = referrerString;
        if (referrerString != null && !referrerString.isEmpty()) {
            Console.log("[Install] Broadcasting to " + context.getApplicationContext().getPackageName());
            Intent localIntent = new Intent("shadow.intent.action.OPEN_URI", Uri.parse(referrerString));
            localIntent.putExtra("shadow.intent.extra.ACTION", intent.getAction());
            localIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
        }
    }
}
