// Stand-in for the Facebook SDK's login button: a real button that, clicked, starts the sign-in
// request for a result from its fragment; the result reaches the callback through the callback
// manager. Nothing signs in by itself.
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginCallbacks;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private Fragment fragment;
    private List<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The label stays fixed, unlike the SDK's button, which switches to a log-out label once
        // signed in.
        setText("Log in with Facebook");
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(0xFF3B5998);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no fragment set the click does nothing, whereas the SDK's button then signs
                // in from its activity.
                if (fragment != null)
                    fragment.startActivityForResult(LoginManager.getInstance().createSignInIntent(permissions), LoginCallbacks.REQUEST_CODE);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((LoginCallbacks) callbackManager).register(callback);
    }
}
