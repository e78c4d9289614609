/*
 * Tests the launcher's buttons and the help line. Each account-type button opens the login with a
 * loginType extra, plus a plasma flag for the plasma button, and the extra sets the login title;
 * typing A opens the admin login. The help line needs the CALL_PHONE permission, telephony support
 * and a network operator. The tests switch these on and off through Robolectric shadows and read
 * the call intent the screen started.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obtavan.bloodfriends.activity.AfterRegistrationActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.SearchActivity;
import com.obtavan.bloodfriends.activity.SearchListActivity;
import com.obtavan.bloodfriends.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LauncherTest extends AppTest {

    /**
     * Marks the language chosen, so the launcher shows its buttons instead of sending the user to
     * the picker.
     */
    private static LauncherActivity launcher() {
        languageChosen();
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Builds the login from the intent the launcher started and reads the title it shows.
     */
    private static String loginTitle(Intent intent) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        return ((TextView) login.findViewById(R.id.title)).getText().toString();
    }

    /** The next call the screen started, past the permission prompt. */
    private static Intent call(Activity activity) {
        Intent next;
        // Skips started intents that are not ACTION_CALL; null means no call was placed.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !Intent.ACTION_CALL.equals(next.getAction()));
        return next;
    }

    @Test
    public void accountTypeButtonsOpenTheLoginForTheirType() {
        // Parallel arrays: the plasma button has the donor type and title and differs only by its
        // plasma flag.
        int[] buttons = {R.id.donor, R.id.plasma, R.id.hospital, R.id.bank, R.id.activist};
        String[] types = {"Donar", "Donar", "Hospital", "BloodBank", "Activist"};
        String[] titles = {"Donor Login", "Donor Login", "Hospital Login", "Blood Bank Login", "Activist Login"};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh launcher for each button, so getNextStartedActivity sees only that button's
            // click.
            LauncherActivity launcher = launcher();
            launcher.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(launcher).getNextStartedActivity();
            assertEquals(types[i], next.getStringExtra("loginType"));
            assertEquals(buttons[i] == R.id.plasma, next.getBooleanExtra("plasma", false));
            assertEquals(titles[i], loginTitle(next));
        }
        LauncherActivity launcher = launcher();
        // A key-up of A opens the admin login.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("Admin Login", loginTitle(shadowOf(launcher).getNextStartedActivity()));
    }

    @Test
    public void guestContinuesToTheSearch() {
        LauncherActivity launcher = launcher();
        // Skipping signs in as a guest: the session counts as logged in with account type 0, and
        // the launcher stays open.
        launcher.findViewById(R.id.skip).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        SessionManager session = SessionManager.getInstance(context());
        assertTrue(session.isLoggedIn());
        assertEquals(0, session.getAccountType());
        assertFalse(launcher.isFinishing());

        // Going back from the search ends the guest session.
        Robolectric.buildActivity(SearchActivity.class).setup().get().onBackPressed();
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void helpLineIsCalledOnceThePermissionIsGranted() {
        languageChosen();
        // Telephony and a non-empty network operator are set, so only the permission stands in the
        // way.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) context().getSystemService(TelephonyManager.class)).setNetworkOperator("40410");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("loginType", "Donar")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.help).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Before the grant, the click only requests the permission, and no call is started.
        assertNull(call(login));

        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Granting the permission and delivering the result places the call to the help number.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:5550100123", call(login).getDataString());
    }

    @Test
    public void helpLineNeedsThePermissionTelephonyAndASim() {
        LauncherActivity launcher = launcher();
        launcher.findViewById(R.id.help).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        // A denied result places no call; once the permission is granted, the next click calls the
        // help number.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(call(launcher));
        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        launcher.findViewById(R.id.help).performClick();
        assertEquals("tel:5550100123", call(launcher).getDataString());

        AfterRegistrationActivity after = Robolectric.buildActivity(AfterRegistrationActivity.class).setup().get();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        SearchListActivity list = Robolectric.buildActivity(SearchListActivity.class,
                new Intent(context(), SearchListActivity.class).putExtra("bloodGroup", "A+")).setup().get();
        // Three more screens dial the help line, one through its button and two through dialHelp,
        // and each goes through the same three cases in order.
        Activity[] screens = {after, search, list};
        Runnable[] dials = {() -> after.findViewById(R.id.help).performClick(), () -> search.dialHelp(null), () -> list.dialHelp(null)};
        TelephonyManager telephony = context().getSystemService(TelephonyManager.class);
        for (int i = 0; i < screens.length; i++) {
            // Without telephony the screen toasts feature_not_available.
            shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
            dials[i].run();
            assertEquals(context().getString(R.string.feature_not_available), ShadowToast.getTextOfLatestToast());
            shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            // With telephony but an empty network operator the screen toasts no_working_sim_found.
            shadowOf(telephony).setNetworkOperator("");
            dials[i].run();
            assertEquals(context().getString(R.string.no_working_sim_found), ShadowToast.getTextOfLatestToast());
            // With both present, and the permission still granted from earlier in this test, the
            // screen calls the help number.
            shadowOf(telephony).setNetworkOperator("40410");
            dials[i].run();
            assertEquals("tel:5550100123", call(screens[i]).getDataString());
        }
    }
}
