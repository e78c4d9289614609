/*
 * Drives the login screen, the launcher and the password-reset screen under Robolectric against
 * the test server, and checks where each attempt leads. Each test seeds accounts through the
 * inherited helpers, builds an activity, types into its fields and clicks. Where a step waits on
 * the server, the test polls with await or awaitNext. Where nothing should happen, it idles the
 * main looper and asserts that no activity or toast followed. Assertions read the shared
 * SessionManager instance, the started Intents and the latest toast, so the order of steps within
 * a test matters.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obtavan.bloodfriends.activity.AfterRegistrationActivity;
import com.obtavan.bloodfriends.activity.ForgotPasswordActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.activity.VerifyAccountActivity;
import com.obtavan.bloodfriends.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Builds a fully set-up LoginActivity. A null loginType leaves the "loginType" extra out, so
     * the screen must find the type some other way.
     */
    private static LoginActivity login(String loginType) {
        languageChosen();
        Intent intent = new Intent(context(), LoginActivity.class);
        if (loginType != null) {
            intent.putExtra("loginType", loginType);
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Runs the tasks posted during setup, so the screen has finished starting before the test
        // types into it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Fills the id, password and remember-me fields, then clicks sign in. Earlier field errors are
     * not cleared here, so each call overwrites them with the new outcome.
     */
    private static void enter(LoginActivity activity, String id, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.email)).setText(id);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.remember)).setChecked(remember);
        activity.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Returns the class name of the activity started from the given screen, as read from the
     * Intent that awaitNext returns.
     */
    private static String next(android.app.Activity activity) {
        return awaitNext(activity).getComponent().getClassName();
    }

    /**
     * Returns the error text set on the given field, or null if the last sign-in left that field
     * unmarked.
     */
    private static CharSequence error(LoginActivity activity, int field) {
        return ((TextView) activity.findViewById(field)).getError();
    }

    @Test
    public void verifiedDonorLogsIn() {
        verifiedDonor("5550100001", "secret1", "A+");
        LoginActivity activity = login("Donar");
        enter(activity, "5550100001", "secret1", false);
        // A verified donor goes straight to the main screen, and the session keeps the id and
        // account type 1000.
        assertEquals(MainActivity.class.getName(), next(activity));
        assertEquals("5550100001", SessionManager.getInstance(context()).getId());
        assertEquals(1000, SessionManager.getInstance(context()).getAccountType());
    }

    @Test
    public void loginFieldsAreCheckedInOrder() {
        LoginActivity activity = login("Donar");
        // With both fields empty, only the id is flagged, so the password is not checked until the
        // id passes.
        enter(activity, "", "", false);
        assertEquals(activity.getString(R.string.error_field_required), error(activity, R.id.email));
        assertNull(error(activity, R.id.password));
        // The space inside "555 0100001" makes the id invalid rather than missing.
        enter(activity, "555 0100001", "", false);
        assertEquals(activity.getString(R.string.invalid_username), error(activity, R.id.email));
        assertNull(error(activity, R.id.password));
        // A four-character password is rejected locally.
        enter(activity, "5550100001", "abcd", false);
        assertEquals(activity.getString(R.string.error_invalid_password), error(activity, R.id.password));
        // Idling and finding no toast shows that the rejected password sent no request to the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Five characters pass the local checks and reach the server, which answers that there is
        // no donor account with that id.
        enter(activity, "5550100001", "abcde", false);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No Donor account for 5550100001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRoutesByVerificationAndType() {
        // Both accounts are signed up without verification. 1000 is the donor type used
        // throughout, and 2000 is the type asserted after the hospital login.
        signUp(1000, "5550100002", "secret2", "B+");
        signUp(2000, "5550100003", "secret3", null);
        LoginActivity donor = login("Donar");
        enter(donor, "5550100002", "wrong-password", false);
        // The incorrect-password error comes back from the server, so the test waits for it
        // instead of reading it at once.
        await(() -> error(donor, R.id.password) != null);
        assertEquals(donor.getString(R.string.error_incorrect_password), error(donor, R.id.password));
        enter(donor, "5550100002", "secret2", false);
        // With the right password, an unverified donor is routed to account verification, not to
        // the main screen.
        assertEquals(VerifyAccountActivity.class.getName(), next(donor));

        LoginActivity hospital = login("Hospital");
        enter(hospital, "5550100003", "secret3", false);
        // A hospital that is not yet approved is sent to the waiting screen with the keep_calm
        // title, and its session still records type 2000.
        Intent waiting = awaitNext(hospital);
        assertEquals(AfterRegistrationActivity.class.getName(), waiting.getComponent().getClassName());
        assertEquals(hospital.getString(R.string.keep_calm), waiting.getStringExtra("title"));
        assertEquals(2000, SessionManager.getInstance(context()).getAccountType());

        // Once the server approves the same account, the same credentials lead to the main screen.
        assertTrue(server.approve("5550100003"));
        LoginActivity approved = login("Hospital");
        enter(approved, "5550100003", "secret3", false);
        assertEquals(MainActivity.class.getName(), next(approved));
    }

    @Test
    public void rememberedSessionLogsInAgain() {
        verifiedDonor("5550100004", "secret4", "O+");
        // Stores a remembered session, so the launcher can sign in without the login form.
        session("5550100004", "secret4", 1000);
        languageChosen();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(launcher));
        // The launcher finishes after handing over, so it is not left in the back stack.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void onlyRememberMeKeepsTheLoginForTheNextStart() {
        verifiedDonor("5550100005", "secret5", "O+");
        LoginActivity activity = login("Donar");
        // Signing in without remember-me leaves the session logged in but stores no password.
        enter(activity, "5550100005", "secret5", false);
        next(activity);
        SessionManager session = SessionManager.getInstance(context());
        assertTrue(session.isLoggedIn());
        assertNull(session.getPassword());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Without a stored password, neither the launcher nor a login screen with no loginType
        // extra starts anything on its own.
        LoginActivity again = login(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertNull(shadowOf(again).getNextStartedActivity());
        // The title still reads "Donor Login" without a loginType extra, so the type is taken from
        // the existing session.
        assertEquals("Donor Login", ((TextView) again.findViewById(R.id.title)).getText().toString());

        // Signing in again with remember-me stores the password, and a fresh login screen then
        // goes straight to the main screen.
        enter(again, "5550100005", "secret5", true);
        next(again);
        assertEquals("secret5", session.getPassword());
        assertEquals(MainActivity.class.getName(), next(login(null)));

        // A stored password the server no longer accepts makes the launcher's automatic sign-in
        // fail, and the session ends as a result.
        session("5550100005", "stale-password", 1000);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        await(() -> !session.isLoggedIn());
    }

    @Test
    public void forgottenPasswordIsResetWithTheOtp() {
        verifiedDonor("5550100006", "secret6", "A-");
        LoginActivity activity = login("Donar");
        // The forgot-password link passes the current loginType on to the reset screen.
        activity.forgotPassword(null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Donar", intent.getStringExtra("loginType"));
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        ((EditText) reset.findViewById(R.id.contactno)).setText("5550100006");
        reset.onSubmit(null);
        // The second form, for the OTP and new password, becomes visible only after the server
        // accepts the contact number and issues an OTP.
        await(() -> reset.findViewById(R.id.form2).getVisibility() == View.VISIBLE);
        String first = server.getLastOtp("5550100006");
        assertNotNull(first);

        // Resending issues a new OTP. The fields below are filled from getLastOtp again, not from
        // first.
        reset.resend(null);
        await(() -> reset.getString(R.string.otp_resented).equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) reset.findViewById(R.id.otp)).setText(server.getLastOtp("5550100006"));
        ((EditText) reset.findViewById(R.id.password)).setText("newpass6");
        ((EditText) reset.findViewById(R.id.repassword)).setText("newpass6");
        reset.onSubmit(null);
        // A successful reset finishes the screen, and the new password then works on the login
        // screen.
        await(reset::isFinishing);
        assertEquals(reset.getString(R.string.password_has_changed), ShadowToast.getTextOfLatestToast());

        LoginActivity again = login("Donar");
        enter(again, "5550100006", "newpass6", false);
        assertEquals(MainActivity.class.getName(), next(again));
    }

    @Test
    public void passwordResetRefusesBadInput() {
        verifiedDonor("5550100007", "secret7", "A-");
        Intent intent = new Intent(context(), ForgotPasswordActivity.class).putExtra("loginType", "Donar");
        ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        ((EditText) reset.findViewById(R.id.contactno)).setText("5550100999");
        reset.onSubmit(null);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // An unknown number gets the same "no account" message as the login screen, and the second
        // form stays hidden.
        assertEquals("No Donor account for 5550100999", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reset.findViewById(R.id.form2).getVisibility());

        ((EditText) reset.findViewById(R.id.contactno)).setText("5550100007");
        reset.onSubmit(null);
        await(() -> reset.findViewById(R.id.form2).getVisibility() == View.VISIBLE);
        String otp = server.getLastOtp("5550100007");
        // Each row holds an OTP, a password and its repeat. "short" is too short, and "newpass7"
        // against "newpass8" does not match. Both are refused locally with the same
        // invalid-password toast.
        String[][] bad = {{otp, "short", "short"}, {otp, "newpass7", "newpass8"}};
        for (String[] input : bad) {
            ((EditText) reset.findViewById(R.id.otp)).setText(input[0]);
            ((EditText) reset.findViewById(R.id.password)).setText(input[1]);
            ((EditText) reset.findViewById(R.id.repassword)).setText(input[2]);
            reset.onSubmit(null);
            assertEquals(reset.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
        }
        ((EditText) reset.findViewById(R.id.otp)).setText(otp.equals("999999") ? "999998" : "999999");
        ((EditText) reset.findViewById(R.id.repassword)).setText("newpass7");
        reset.onSubmit(null);
        await(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong OTP keeps the screen open so the user can try again.
        assertFalse(reset.isFinishing());

        // Without a loginType extra, the reset screen finishes during setup.
        ForgotPasswordActivity untyped = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        assertTrue(untyped.isFinishing());
    }
}
