/*
 * Wraps one analytics Tracker that sends screen views, events, social interactions and exceptions;
 * the constructor creates the tracker and turns on advertising ID collection. Values set on the
 * tracker, such as the user ID and screen name, stay on it for later hits.
 */
package lol.shadow.avatars;

import android.content.Context;

import co.selvevik.android.Console;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics
{
	private Tracker analyticsTracker;

	private String googleId = "UA-00000000-1";

	public Analytics( Context context )
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance( context );
		analyticsTracker = analytics.newTracker( googleId );
		analyticsTracker.enableAdvertisingIdCollection( true );
	}

	/**
	 * &uid is the tracker parameter for the user ID, and it applies to every hit sent after this
	 * call.
	 */
	public void setUserId( String userId )
	{
		analyticsTracker.set( "&uid" , userId );
	}

	/**
	 * The screen name stays set on the tracker, so later events are attributed to it as well.
	 */
	public void screen( String screen )
	{
		analyticsTracker.setScreenName( screen );
		analyticsTracker.send( ( new HitBuilders.ScreenViewBuilder() ).build() );
	}

	/**
	 * Splits at the first colon into action and label: "sphinx:open" gives action "sphinx" and
	 * label "open". A colon at index 0 is not split, so ":x" stays the whole action.
	 */
	public void event( String category, String action )
	{
		int colon = action.indexOf( ':' );
		if ( colon > 0 )
			event( category , action.substring(0,colon) , action.substring( colon+1 ), null );
		else		
			event( category , action, null, null );
	}

	/**
	 * Label and value are optional; null leaves them unset on the hit.
	 */
	public void event( String category, String action, String label, Long value )
	{
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

		builder.setCategory( category ).setAction( action );

		if ( label != null )
		 	builder.setLabel( label );
		if ( value != null )
			builder.setValue( value.longValue() );
		
		analyticsTracker.send( builder.build() );
	}
		
	public void social( String network, String action, String target )
	{
		analyticsTracker.send(new HitBuilders.SocialBuilder().setNetwork( network ).setAction( action ).setTarget( target ).build() );
	}

	/**
	 * Also logs the description locally before sending.
	 */
	public void exception( String description, boolean fatal )
	{
		Console.error("[EXCEPTION]"+description);
		analyticsTracker.send( ( new HitBuilders.ExceptionBuilder() ).setDescription( description ).setFatal( fatal ).build() );
	}

	static public final int TYPE_EVENT = 0;
	static public final int TYPE_SCREEN = 1;
	static public final int TYPE_SOCIAL = 2;
	static public final int TYPE_EXCEPTION = 3;

	static public final String CATEGORY_SHARE = "share";
 	static public final String CATEGORY_SPHINX = "sphinx";
}
