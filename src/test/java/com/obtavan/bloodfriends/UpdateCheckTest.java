/*
 * Covers what the app does when the update check fails in tests. With a remembered session,
 * LoginActivity moves on to MainActivity, and without one it goes back to LauncherActivity,
 * finishing itself in both cases. MainActivity answers a cancelled update result with a dialog,
 * and after that dialog it stays open and starts nothing.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Without the Play Store the update check fails and the app goes on. */
public class UpdateCheckTest extends SignedInTest {

    @Test
    public void failedUpdateCheckGoesOnToTheRememberedLogin() {
        verifiedDonor("9000000001", "secret1", "A+");
        // A remembered session of type 1000 is what sends the login on to MainActivity rather than
        // LauncherActivity.
        session("9000000001", "secret1", 1000);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), awaitNext(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void withoutSessionOrTypeTheFailedCheckLeavesTheLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(LauncherActivity.class.getName(), awaitNext(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void cancelledUpdateAsksAgainAndTheFailedCheckKeepsTheMainScreen() {
        verifiedDonor("9000000001", "secret1", "A+");
        session("9000000001", "secret1", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Hands MainActivity a cancelled result for request code 1231 directly, without running
        // any real update flow.
        shadowOf(main).callOnActivityResult(1231, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Cancelled", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // Pressing the positive button closes the dialog, and the check that fails afterwards
        // neither finishes MainActivity nor starts another screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
