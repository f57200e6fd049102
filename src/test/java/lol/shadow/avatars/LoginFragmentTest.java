/*
 * Drives the login fragment through the page's bridge calls and fakes the Facebook and Google
 * sign-in results. Each test first sets the LOGIN bits of the main UI group, which adds a
 * LoginFragment to mainLayout. press makes a button call on a bridge thread and takes the
 * activity's next started-for-result intent, which receiveResult then answers. Outcomes are
 * checked through scripts run in the web view and through log lines under the Facebook,
 * GoogleSignIn, Crashlytics and Analytics tags.
 */
package lol.shadow.avatars;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;

import lol.shadow.avatars.Fragments.LoginFragment;
import lol.shadow.avatars.ShadowActivity.UI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class})
public class LoginFragmentTest {
    private Host host;
    private LoginFragment fragment;

    @Before
    public void showLogin() {
        host = Host.start();
        // The value is 1 shifted to LOGIN's offset, with LOGIN's mask, so no other slot of the
        // group changes.
        Host.run(() -> host.activity.setUIGroupState(UI.Main.group, 1 << UI.OffsetOf(UI.Main.LOGIN), UI.MaskOf(UI.Main.LOGIN)));
        fragment = (LoginFragment) host.activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    /** Presses a login button as the page does; the sign-in request started for a result. */
    private IntentForResult press(String button) {
        Host.run(() -> host.activity.loginButtonClick(button));
        // Null if the button started nothing.
        return shadowOf(host.activity).getNextStartedActivityForResult();
    }

    private static boolean logged(String tag, String text) {
        // Substring match over every message logged so far under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void fragmentIsShownAndHiddenAndLogsOutOfEverythingOnCreate() {
        assertNotNull(fragment);
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getView().findViewById(R.id.facebook_login_button));
        // Creating the fragment logs out of Facebook first.
        assertTrue(logged("Facebook", "Logged out"));
        // Value 0 in LOGIN's slot removes the fragment.
        Host.run(() -> host.activity.setUIGroupState(UI.Main.group, 0, UI.MaskOf(UI.Main.LOGIN)));
        assertFalse(fragment.isAdded());
        try {
            FragmentActivity plain = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            // An activity that does not implement OnFragmentInteractionListener makes attaching
            // the fragment throw.
            plain.getSupportFragmentManager().beginTransaction().add(LoginFragment.newInstance(host.java), null).commitNow();
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("must implement OnFragmentInteractionListener"));
        }
    }

    @Test
    public void aFragmentRebuiltWithTheActivityLeavesAndThePageAddsANewOne() {
        // The recreated activity keeps no LoginFragment.
        host.controller.recreate();
        ShadowActivity again = host.controller.get();
        Host.idle();
        assertTrue(again.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof LoginFragment));
    }

    @Test
    public void facebookSuccessSendsTheToken() {
        IntentForResult request = press("facebook");
        assertEquals(LoginManager.ACTION_SIGN_IN, request.intent.getAction());
        // The request asks for the email permission.
        assertTrue(request.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS).contains("email"));
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"));
        // Facebook sends no server code, so the page gets null for it.
        assertTrue(Host.waitFor(() -> host.executed("loginExternal(\"Facebook\", \"fb-token\", null);")));

        ShadowLog.clear();
        // logout signs out only of the provider used to log in: Facebook here, Google in the test
        // further down.
        Host.run(host.activity::logout);
        assertTrue(logged("Facebook", "Logged out"));
        assertFalse(logged("GoogleSignIn", "Signed out"));
    }

    @Test
    public void facebookCancelAndErrorSendNothing() {
        IntentForResult request = press("facebook");
        // Neither a cancelled result nor one carrying an error reaches the page; the error is
        // recorded as a non-fatal exception.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        request = press("facebook");
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network down"));
        Host.idle();
        assertFalse(host.executed("loginExternal"));
        assertTrue(logged("Crashlytics", "Non-fatal exception"));
    }

    @Test
    public void googleSuccessSendsTheIdTokenAndAuthCode() {
        IntentForResult request = press("google");
        assertEquals(Auth.SignInApi.ACTION_SIGN_IN, request.intent.getAction());
        // Only the low 16 bits are compared, because a request started from a fragment carries
        // extra bits above them.
        assertEquals(9001, request.requestCode & 0xffff);
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Auth.SignInApi.EXTRA_STATUS, 0)
            .putExtra(Auth.SignInApi.EXTRA_ID_TOKEN, "id-1").putExtra(Auth.SignInApi.EXTRA_SERVER_AUTH_CODE, "code-1"));
        // Both the id token and the server auth code reach the page.
        assertTrue(Host.waitFor(() -> host.executed("loginExternal(\"Google\", \"id-1\", \"code-1\");")));

        ShadowLog.clear();
        Host.run(host.activity::logout);
        assertTrue(logged("GoogleSignIn", "Signed out"));
        assertFalse(logged("Facebook", "Logged out"));
    }

    @Test
    public void googleFailures() {
        IntentForResult request = press("google");
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED,
            new Intent().putExtra(Auth.SignInApi.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        Host.idle();
        assertFalse(host.executed("onGoogleError"));

        request = press("google");
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK,
            new Intent().putExtra(Auth.SignInApi.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_FAILED));
        // A failed sign-in makes the page run its onGoogleError action.
        assertTrue(Host.waitFor(() -> host.executed("executeAction(\"onGoogleError\")")));

        request = press("google");
        // A result with no data is logged to analytics as "no result" and sends nothing.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(logged("Analytics", "&exd=Google signin fail : no result"));
        assertFalse(host.executed("loginExternal"));

        // Connection failures are only logged, with the ConnectionResult's text.
        fragment.onConnectionFailed(new ConnectionResult(7));
        assertTrue(logged("Analytics", "&exd=Google connection failed : ConnectionResult{statusCode=7}"));
    }

    @Test
    public void buttonsAreEnabledAndDisabled() {
        View facebook = fragment.getView().findViewById(R.id.facebook_login_button);
        View google = fragment.getView().findViewById(R.id.google_login_button);
        // Both buttons follow the one flag.
        fragment.enableButtons(false);
        assertFalse(facebook.isEnabled());
        assertFalse(google.isEnabled());
        fragment.enableButtons(true);
        assertTrue(facebook.isEnabled() && google.isEnabled());
    }
}
