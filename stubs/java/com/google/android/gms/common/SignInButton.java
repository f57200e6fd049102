// Stand-in for Google Sign-In's button: a real button; LoginFragment starts the sign-in request.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button here, unlike the library, whose SignInButton is a FrameLayout.
 */
public class SignInButton extends Button {
    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
        setTextColor(0xFF202124);
        setBackgroundColor(0xFFFFFFFF);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
