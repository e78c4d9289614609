/*
 * Tests the Facebook login paths of the login screen without reaching Facebook. A Robolectric
 * shadow replaces GraphRequest.executeAsync, so the app's profile request is stored in a static
 * field instead of being sent, and tests feed its callback a made-up GraphResponse. sdkLogin
 * drives the app's Facebook singleton with a successful LoginResult, and facebookLogin then
 * answers the profile request. The screen that opens next shows how the profile was judged:
 * unknown goes to registration, linked but unverified to verification, verified to the main
 * screen.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obtavan.bloodfriends.activity.DonorRegistrationActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.activity.VerifyAccountActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

/**
 * Facebook's servers are not here: the Graph request for the profile is held back, and its
 * callback is handed the profile Facebook would answer.
 */
@Config(shadows = FacebookTest.HeldGraphRequest.class, instrumentedPackages = "com.facebook")
public class FacebookTest extends AppTest {

    /**
     * Shadow of the SDK's GraphRequest, which applies because the class config instruments the
     * com.facebook package.
     */
    @Implements(GraphRequest.class)
    public static class HeldGraphRequest {
        /**
         * Static so that the test can read it after the call; sdkLogin clears it before each
         * login, so a request from an earlier login is never taken for a new one.
         */
        static GraphRequest held;
        @RealObject
        GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            held = real;
            return null;
        }
    }

    /**
     * Marks the language chosen, opens the donor login and idles the looper, so that work posted
     * during creation runs before the test acts.
     */
    private static LoginActivity login() {
        languageChosen();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("loginType", "Donar")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The SDK's login succeeded; returns the profile request the app sent, held back, or null. */
    private static GraphRequest sdkLogin(String id, Set<String> denied) {
        HeldGraphRequest.held = null;
        // Only the user id varies; the granted set holds email, and the denied set is the
        // caller's.
        AccessToken token = new AccessToken("token", "app", id, null, null, null, null, null, null, null);
        Facebook.getInstance().onSuccess(new LoginResult(token, Collections.singleton("email"), denied));
        return HeldGraphRequest.held;
    }

    /** The SDK's login succeeded; Facebook answers the profile request with the profile. */
    private static void facebookLogin(JSONObject profile, Set<String> denied) {
        GraphRequest request = sdkLogin(profile.optString("id"), denied);
        // Null means the app sent no profile request, as when email was denied, so there is
        // nothing to answer.
        if (request != null) {
            // The response carries the profile both as raw text and as the parsed object.
            request.getCallback().onCompleted(new GraphResponse(request, null, profile.toString(), profile));
        }
    }

    private static JSONObject profile(String id) throws Exception {
        return new JSONObject().put("id", id).put("name", "Asha Rao").put("email", "asha@example.com")
                .put("gender", "female").put("birthday", "04/23/1990");
    }

    @Test
    public void loginButtonHandsTheSdkAnswerToTheApp() throws Exception {
        LoginActivity activity = login();
        LoginButton button = activity.findViewById(R.id.login_button);
        // The button starts FacebookActivity for a result. A cancelled result shows no toast,
        // while an OK result with null data reaches the SDK's LoginManager, whose error text
        // becomes the toast.
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("Unexpected call to LoginManager.onActivityResult", ShadowToast.getTextOfLatestToast());

        // With email in the denied set the app toasts the permission message and sends no profile
        // request.
        facebookLogin(profile("fb41"), Collections.singleton("email"));
        assertEquals("Unable to login due to limmeted permission", ShadowToast.getTextOfLatestToast());
        assertNull(HeldGraphRequest.held);
    }

    @Test
    public void aFailedProfileRequestEndsTheWaitWithAMessage() {
        login();
        GraphRequest request = sdkLogin("fb44", Collections.<String>emptySet());
        // A response whose error wraps an IOException stands for a failed request: the app toasts
        // a retry message and dismisses its progress dialog.
        request.getCallback().onCompleted(new GraphResponse(request, null, new FacebookRequestError(null, new IOException("offline"))));
        assertEquals("unable to login. please try again later!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownProfileSignsUpWithTheFormPrefilled() throws Exception {
        LoginActivity activity = login();
        // An id the server does not know sends the user to donor registration, with the Facebook
        // flag and the id as extras.
        facebookLogin(profile("fb42"), Collections.<String>emptySet());
        Intent next = awaitNext(activity);
        assertEquals(DonorRegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isfacebooklogin", false));
        assertEquals("fb42", next.getStringExtra("fbId"));

        // The form is prefilled from the profile: the birthday 04/23/1990, month first, becomes
        // 23/4/1990, and "female" selects gender position 2.
        DonorRegistrationActivity form = Robolectric.buildActivity(DonorRegistrationActivity.class, next).setup().get();
        assertEquals("Asha Rao", ((TextView) form.findViewById(R.id.name)).getText().toString());
        assertEquals("asha@example.com", ((TextView) form.findViewById(R.id.email)).getText().toString());
        assertEquals("23/4/1990", ((TextView) form.findViewById(R.id.dob)).getText().toString());
        assertEquals(2, ((Spinner) form.findViewById(R.id.gender)).getSelectedItemPosition());
        // Each spinner is set in turn, with an idle after each, so the form has reacted to one
        // choice before the next spinner is set.
        int[] spinners = {R.id.bgroup, R.id.country, R.id.state, R.id.district};
        for (int spinner : spinners) {
            ((Spinner) form.findViewById(spinner)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((TextView) form.findViewById(R.id.contactno)).setText("5550100081");
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        ((TextView) form.findViewById(R.id.repassword)).setText("secret1");
        ((Spinner) form.findViewById(R.id.block)).setSelection(1);
        // Submitting leads to verification, and the new account's data carry the Facebook id as
        // fb_id.
        form.findViewById(R.id.button).performClick();
        assertEquals(VerifyAccountActivity.class.getName(), awaitNext(form).getComponent().getClassName());
        assertEquals("fb42", BloodFriendsApi.userData.optString("fb_id"));
    }

    @Test
    public void linkedProfileLogsInAndIsRemembered() throws Exception {
        // The account linked to fb43 is made with the client directly; an error leaves done unset,
        // so await fails on its timeout.
        boolean[] done = new boolean[1];
        // The fb43 passed to signup is the Facebook id that the later login matches.
        BloodFriendsApi.signup(context(), "Asha Rao", "Main road", "5550100082", "India", "Uttarakhand", "Dehradun", null,
                "secret2", null, 1000, "Female", "A+", "23/4/1990", null, null, null, "fb43", null, "Available",
                false, false, null, false, false, new Listener() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onError(String errorMsg) {
                    }
                });
        await(() -> done[0]);
        LoginActivity activity = login();
        facebookLogin(profile("fb43"), Collections.<String>emptySet());
        // A linked but unverified account goes to verification. The session then holds the
        // account's contact number, a password that is not the secret2 given at sign-up, and type
        // 1000.
        assertEquals(VerifyAccountActivity.class.getName(), awaitNext(activity).getComponent().getClassName());
        SessionManager session = SessionManager.getInstance(context());
        assertEquals("5550100082", session.getId());
        assertEquals("renreto", session.getPassword());
        assertEquals(1000, session.getAccountType());

        // Verifying with the OTP the server last sent to that number completes the account;
        // awaitNext waits for whatever screen follows.
        VerifyAccountActivity verify = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();
        ((TextView) verify.findViewById(R.id.otp)).setText(server.getLastOtp("5550100082"));
        verify.verify(null);
        awaitNext(verify);
        // Once the account is verified, the same Facebook login goes straight to the main screen,
        // and the launcher opens it too from the saved session.
        LoginActivity again = login();
        facebookLogin(profile("fb43"), Collections.<String>emptySet());
        assertEquals(MainActivity.class.getName(), awaitNext(again).getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), awaitNext(launcher).getComponent().getClassName());
    }
}
