/*
 * Feeds each touch event to both a gesture detector and a scale detector, and tracks active
 * pointer IDs. It fires onBeginTouch when the first pointer lands and onEndTouch when the last one
 * lifts. Subclasses override the empty callbacks they need. By default, down and single-tap-up are
 * consumed, and scroll, fling, scale and tap callbacks report unhandled.
 */
package co.selvevik.android;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.TreeSet;

/**
Dispatches touch, gesture and scale events to overridable callbacks.
*/

public class GestureManager implements View.OnTouchListener,
                                       GestureDetector.OnGestureListener,
                                       ScaleGestureDetector.OnScaleGestureListener,
                                       GestureDetector.OnDoubleTapListener {
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public GestureManager(Context context) {
		gestureDetector = new GestureDetector(context, this);
		// Long press is turned off, so this detector never calls onLongPress.
		gestureDetector.setIsLongpressEnabled(false);
		scaleDetector = new ScaleGestureDetector(context, this);
	}

	/**
	 * IDs of pointers currently down; as a set, a repeated ID is stored once.
	 */
	private final TreeSet<Integer> pointers = new TreeSet<>();
		
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The non-short-circuit | makes both detectors see every event; with || a gesture handled
		// by the first would never reach the scale detector.
		boolean handled = (	gestureDetector.onTouchEvent(event) |
							scaleDetector.onTouchEvent(event));
		boolean wasTouched = (pointers.size()>0);
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Every pointer in the down event is added, not only the one at the action index.
				for(int i=0, n = event.getPointerCount(); i<n; ++i)
					pointers.add(event.getPointerId(i));
				break;
			case MotionEvent.ACTION_UP:
				for(int i=0, n = event.getPointerCount(); i<n; ++i)
					pointers.remove(event.getPointerId(i));
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointers.add(event.getPointerId(event.getActionIndex()));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointers.remove(event.getPointerId(event.getActionIndex()));
				break;
			// Moves and other actions return the detectors' result without changing the set or
			// firing begin and end.
			default: return handled;
		}
		// Fires only when the count crosses between zero and nonzero, e.g. going from one finger
		// to two fires nothing.
		if(wasTouched != (pointers.size()>0)) {
			if(wasTouched)
				onEndTouch();
			else
				onBeginTouch();
		}
		// Down and up actions always report handled, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	public boolean isMultiTouch() {
		return (pointers.size()>1);
	}
	
	@Override
	public boolean onDown(MotionEvent me)				{ return true;  }
	@Override
	public void onShowPress(MotionEvent me)				{  }
	@Override
	public boolean onSingleTapUp(MotionEvent me)		{ return true;  }
	@Override
	public boolean onScroll(MotionEvent me1, MotionEvent me2,
							float x, float y)			{ return false; }
	@Override
	public void onLongPress(MotionEvent me) 			{  }
	@Override
	public boolean onFling(MotionEvent me1, MotionEvent me2,
							float x, float y)			{ return false; }
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector det){ return true;  }
	@Override
	public void onScaleEnd(ScaleGestureDetector det) 	{  }
	@Override
	public boolean onScale(ScaleGestureDetector det) 	{ return false; }

	@Override
	public boolean onDoubleTap(MotionEvent me) 			{ return false; }
	@Override
	public boolean onSingleTapConfirmed(MotionEvent me) { return false; }
	@Override
	public boolean onDoubleTapEvent(MotionEvent me)		{ return false; }

	public void onBeginTouch() {  }
	public void onEndTouch() {  }
}
