package com.obtavan.bloodfriends;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;


import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.server.BloodFriendsServer;
import com.obtavan.bloodfriends.util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Base of the app's tests: a fresh stand-in server on a free loopback port for each test, with
 * BloodFriendsApi pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BloodFriendsServer server;

    @Before
    public void startServer() throws Exception {
        server = new BloodFriendsServer(0);
        server.start();
        BloodFriendsApi.baseUrl = "http://127.0.0.1:" + server.getPort() + "/";
        BloodFriendsApi.userData = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the server answers on another thread. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The language is chosen, as after the first start. */
    protected static void languageChosen() {
        context().getSharedPreferences("lang", Context.MODE_PRIVATE).edit()
                .putBoolean("langselected", true).putString("lang", "en").commit();
    }

    /** Runs one call of the app's client and waits for its success. */
    protected static void ok(Consumer<Listener> call) {
        String[] error = new String[1];
        boolean[] done = new boolean[1];
        call.accept(new Listener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(String errorMsg) {
                error[0] = errorMsg;
                done[0] = true;
            }
        });
        await(() -> done[0]);
        assertNull(error[0]);
    }

    /**
     * Makes an account through the app's own client, as the sign-up screens do: a donor (1000) of
     * the given group, or an institution (2000, 3000, 5000). Afterwards BloodFriendsApi.userData
     * holds its profile.
     */
    protected static void signUp(int type, String contactNo, String password, String group) {
        boolean donor = type == 1000;
        ok(l -> BloodFriendsApi.signup(context(), "User " + contactNo, "Main road", contactNo, "India", "Uttarakhand",
                "Dehradun", null, password, donor ? null : "5550100999", type, donor ? "Female" : null, group,
                donor ? "1/1/1990" : null, null, null, null, null, type == 2000 ? "Private" : null,
                donor ? "Available" : null, false, false, null, false, false, l));
    }

    /** A donor signed up and verified with the OTP the server sent. */
    protected void verifiedDonor(String contactNo, String password, String group) {
        signUp(1000, contactNo, password, group);
        ok(l -> BloodFriendsApi.verifyAccount(context(), server.getLastOtp(contactNo), l));
    }

    /** The session the login screen saves for a signed-in user who ticked "remember me". */
    protected static void session(String contactNo, String password, int type) {
        SessionManager session = SessionManager.getInstance(context());
        session.createLoginSession("User " + contactNo, contactNo, password, false, true);
        session.setAccountType(type);
    }

    /** The text that the activity's text view shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    protected static void select(Activity form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the donor form up to the place: a woman of group A+ born 23/4/1990. */
    protected static void fillDonor(Activity form, String contactNo) {
        type(form, R.id.name, "Asha Rao");
        select(form, R.id.gender, 2);
        select(form, R.id.bgroup, 9);
        type(form, R.id.dob, "23/4/1990");
        type(form, R.id.contactno, contactNo);
        type(form, R.id.password, "secret1");
        type(form, R.id.repassword, "secret1");
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent awaitNext(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
