/*
 * Web view meant to lie over other views, letting touches fall through to them until the flag
 * below allows it to handle them.
 */
package lol.shadow.avatars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView overlay that overrides onTouchEvent so that it accepts touch events only when some attribute is set.
 */
public class OverlayWebView extends WebView {
    /**
     * Starts false, so a new overlay ignores touches until code sets this field.
     */
    public boolean touchable = false;

    public OverlayWebView(Context context) {
        super(context);
    }

    public OverlayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OverlayWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OverlayWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When touchable is false, the super call is skipped and false is returned. The WebView
        // never sees the event, and it stays available to the views beneath.
        return touchable && super.onTouchEvent(event);
    }

}
