/*
 * Shows Facebook and Google sign-in buttons and hands the token from a successful sign-in to a
 * page script, by passing a loginExternal(...) call to the Javascript object given to newInstance.
 * onCreate signs out of Facebook and builds the Google client, and onViewCreated registers the
 * Facebook callback. clickButton then starts either sign-in flow. Results come back through
 * onActivityResult, which feeds both providers. The provider that succeeded is recorded in
 * loggedViaExternal, so that logout() later signs out of that provider only.
 */
package lol.shadow.avatars.Fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.selvevik.android.Console;
import co.selvevik.android.Javascript;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;

import lol.shadow.avatars.Analytics;
import lol.shadow.avatars.R;

public class LoginFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Values for loggedViaExternal. EXTERNAL_FALSE matches no case in logout's switch, so logout()
     * does nothing until a sign-in has succeeded.
     */
    private static final int EXTERNAL_FALSE = 0;
    private static final int EXTERNAL_FACEBOOK = 1;
    private static final int EXTERNAL_GOOGLE = 2;

    /**
     * Created in onCreate, before onViewCreated registers the Facebook callback with it. It gets
     * its results only through onActivityResult below.
     */
    CallbackManager facebookCallbackManager;
    private Analytics analytics;
    private Javascript js;
    /**
     * Set in onAttach and cleared in onDetach; no other shown method reads it.
     */
    private OnFragmentInteractionListener mListener;
    private int loggedViaExternal = EXTERNAL_FALSE;
    private GoogleApiClient mGoogleApiClient;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * js is kept only in this field, not in the arguments bundle, so a fragment that the framework
     * rebuilds with the empty constructor has none.
     */
    public static LoginFragment newInstance(Javascript js) {
        LoginFragment fragment = new LoginFragment();
        fragment.js = js;

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilt by the framework when the activity was recreated: with no page to answer, it
        // leaves, and the page adds a new one when it shows the login again.
        if (js == null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        // On a new instance mGoogleApiClient is still null at this point, so only the Facebook
        // sign-out takes effect.
        this.logout(true);

        // Requesting both an ID token and a server auth code is what makes getIdToken and
        // getServerAuthCode on the account return the two values later passed to sendLoginToken.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestServerAuthCode(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();

        try {
            // enableAutoManage ties the client to the host activity's lifecycle, so a rebuilt
            // fragment that leaves takes none. If building fails, the error is logged and the
            // client stays null, which logout and clickButton check for.
            if (mGoogleApiClient == null && js != null) {
                mGoogleApiClient = new GoogleApiClient.Builder(LoginFragment.this.getContext())
                        .enableAutoManage(LoginFragment.this.getActivity(), LoginFragment.this)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();
            }
        } catch (Exception e) {
            Console.error(e.getMessage());
        }

        facebookCallbackManager = CallbackManager.Factory.create();
        analytics = new Analytics(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView;
        try {
            // On failure this returns null, and the fragment is left without a view. clickButton
            // and enableButtons look up their buttons through getView().
            fragmentView = inflater.inflate(R.layout.fragment_login, container, false);
        } catch (Exception e) {
            Console.log("patatra");
            Crashlytics.logException(e);
            fragmentView = null;
        }
        return fragmentView;
    }

    /**
     * type is placed between quotes without escaping; the shown callers pass only "Facebook" or
     * "Google". For example, a Facebook token t gives the script loginExternal("Facebook",
     * stringify(t), stringify(null)); with each stringify result inserted as text.
     */
    private void sendLoginToken(String type , String idToken, String code) {
        String script = "loginExternal(\"" + type + "\", " + Javascript.stringify(idToken) + ", " + Javascript.stringify(code) + ");";
        js.execute(script);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getView() returns the same view passed in as the view parameter here.
        LoginButton facebookLoginButton = (LoginButton) this.getView().findViewById(R.id.facebook_login_button);
        // If using in a fragment
        facebookLoginButton.setFragment(this);

        // Callback registration
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.registerCallback(this.facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The flag is set before the page is called, so a logout() made in response
                // already knows to sign out of Facebook.
                String token = loginResult.getAccessToken().getToken().toString();
                Console.debug("Facebook token :", token);
                loggedViaExternal = EXTERNAL_FACEBOOK;
                LoginFragment.this.sendLoginToken("Facebook", token, null);
            }

            @Override
            public void onCancel() {
                // A cancel is only logged; the page gets no call.
                Console.debug("facebook cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Console.debug("facebook error");
                Console.log(exception);
                Crashlytics.logException(exception);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Console.info("connection failed !");
        analytics.exception("Google connection failed : " + connectionResult.toString(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook manager first, which reacts to its own request codes.
        // Then 9001, the code clickButton uses for Google, is checked.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Console.log("Google Signin");
        Console.log(result);
        // result is null when clickButton found no Google client.
        if (result != null && result.isSuccess()) {
            Console.log("Google success");
            GoogleSignInAccount acct = result.getSignInAccount();

            loggedViaExternal = EXTERNAL_GOOGLE;
            this.sendLoginToken("Google", acct.getIdToken(), acct.getServerAuthCode());
        } else {
           Console.error("Signin fail", String.valueOf(result));
            // A user cancel stays silent. Any other failure calls executeAction("onGoogleError")
            // if the page defines that function. A null result skips the page and reaches only
            // analytics: result == null makes the first test false and the second true.
            if (result != null && result.getStatus().getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                js.execute("if(typeof(executeAction) == \"function\") executeAction(\"onGoogleError\");");
            }
            if(result == null) {
                analytics.exception("Google signin fail : no result", true);
            }
        }
    }

    public void clickButton(String button) {
        // Strings other than "facebook" and "google" match no case and do nothing.
        switch (button) {
            case "facebook":
                // performClick runs the Facebook button's own login flow, and its outcome arrives
                // through the callback registered in onViewCreated.
                LoginButton fb = (LoginButton) this.getView().findViewById(R.id.facebook_login_button);
                fb.performClick();
                break;
            case "google":
                if (this.mGoogleApiClient == null) {
                    // No client was built: the press fails as a sign-in without a result does.
                    handleGoogleSignInResult(null);
                    break;
                }
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.mGoogleApiClient);
                // 9001 must stay equal to the code tested in onActivityResult, or the result is
                // never read.
                startActivityForResult(signInIntent, 9001);
                break;
        }
    }

    public void enableButtons(Boolean enable) {
        SignInButton googleLoginButton = (SignInButton) this.getView().findViewById(R.id.google_login_button);
        LoginButton facebookLoginButton = (LoginButton) this.getView().findViewById(R.id.facebook_login_button);
        try {
            // Each button is checked for null separately, so a layout without one of them still
            // lets the other be switched. Errors are logged, not thrown.
            if (facebookLoginButton != null) {
                facebookLoginButton.setEnabled(enable);
            }
            if (googleLoginButton != null) {
                googleLoginButton.setEnabled(enable);
            }
        } catch (Exception e) {
            Console.error(e.getMessage());
            Crashlytics.logException(e);
        }
    }

    public void logout() {
        this.logout(false);
    }

    /**
     * With all set, this signs out of both providers whatever the flag says and returns. Only an
     * exception falls through to the flag-based sign-out. loggedViaExternal is not reset, so a
     * later logout() signs out of the same provider again.
     */
    public void logout(boolean all) {
        if (all) {
            try {
                LoginManager.getInstance().logOut(); // Disconnect from facebook
                if (mGoogleApiClient != null) {
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                }
                return;
            } catch (Exception e) {
                Console.error(e.getMessage());
            }
        }
        // Reached when not logging out of everything, or when that failed
        try {
            switch (loggedViaExternal) {
                case EXTERNAL_FACEBOOK:
                    LoginManager.getInstance().logOut(); // Disconnect from facebook
                    break;

                case EXTERNAL_GOOGLE:
                    if (mGoogleApiClient != null) {
                        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                    }
                    break;
            }
        } catch (Exception e) {
            Console.error("Error during external logout : " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * mListener is typed to this interface, and onAttach requires the host activity to implement
     * it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
