/*
 * Covers account verification and the waiting screen after registration. VerifyAccountActivity
 * rejects an OTP of the wrong length on the device and sends others to the server. It also offers
 * a resend after a delay, a change of number and logout. AfterRegistrationActivity refreshes the
 * profile on request and moves on only once the server has approved the account. OTPs come from
 * the server's getLastOtp, so tests can type the real code or one that surely differs.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obtavan.bloodfriends.activity.AfterRegistrationActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.activity.VerifyAccountActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class VerifyTest extends AppTest {

    private static void verifyWith(VerifyAccountActivity activity, String otp) {
        ((TextView) activity.findViewById(R.id.otp)).setText(otp);
        // Calls the click handler directly with a null View, as the button would.
        activity.verify(null);
    }

    @Test
    public void donorVerifiesByOtpAndIsWelcomedWithTheBonus() {
        signUp(1000, "5550100041", "secret1", "A+");
        VerifyAccountActivity verify = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();
        // Type 1000 is shown as "(Donor)" after the contact number.
        assertEquals("5550100041 (Donor)", text(verify, R.id.account_type).trim());
        verifyWith(verify, server.getLastOtp("5550100041"));
        Intent main = awaitNext(verify);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A successful verification carries the welcome flag to MainActivity and leaves
        // is_verified set to 1 in the profile.
        assertTrue(main.getBooleanExtra("haveToShowWelcomeDialog", false));
        assertEquals(1, BloodFriendsApi.userData.optInt("is_verified"));

        session("5550100041", "secret1", 1000);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome Bonus", shadowOf(dialog).getTitle().toString());
        // MainActivity started with that Intent and a session shows the bonus dialog.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("25 pearl points"));
    }

    @Test
    public void otpLengthResendAndNumberChange() {
        signUp(1000, "5550100042", "secret2", "B+");
        VerifyAccountActivity verify = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();
        for (String otp : new String[]{"12345", "1234567"}) {
            verifyWith(verify, otp);
            // Both five and seven digits are refused on the field itself, with no server call.
            assertEquals(verify.getString(R.string.invalid_otp), ((TextView) verify.findViewById(R.id.otp)).getError());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Even after idling no toast exists, which shows that neither length reached the server.
        assertNull(ShadowToast.getTextOfLatestToast());
        String sent = server.getLastOtp("5550100042");
        // A six-digit code that differs from the one sent, so the server's answer is the "Invalid
        // OTP" toast.
        verifyWith(verify, sent.equals("999999") ? "999998" : "999999");
        await(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(verify.findViewById(R.id.resend).isEnabled());
        // The resend button is enabled only after ten seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(verify.findViewById(R.id.resend).isEnabled());
        verify.findViewById(R.id.resend).performClick();
        // Resending replaces the last OTP the server holds for this number.
        await(() -> !sent.equals(server.getLastOtp("5550100042")));

        verify.changeNumber(null);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.changenumberlayout).getVisibility());
        assertEquals(View.GONE, verify.findViewById(R.id.verifylayout).getVisibility());
        ((TextView) verify.findViewById(R.id.newnumber)).setText("55501");
        verify.submit(null);
        // A too-short number is refused with a toast that ends with the typed number.
        assertEquals(verify.getString(R.string.invalid_contact) + " 55501", ShadowToast.getTextOfLatestToast());
        ((TextView) verify.findViewById(R.id.newnumber)).setText("5550100049");
        verify.submit(null);
        // A valid new number updates the account label, returns to the verify layout and becomes
        // the session id.
        await(() -> text(verify, R.id.account_type).startsWith("5550100049 (Donor)"));
        assertEquals(View.VISIBLE, verify.findViewById(R.id.verifylayout).getVisibility());
        assertEquals("5550100049", SessionManager.getInstance(context()).getId());

        // The OTP issued for the new number is the one that verifies the account.
        verifyWith(verify, server.getLastOtp("5550100049"));
        assertEquals(MainActivity.class.getName(), awaitNext(verify).getComponent().getClassName());
    }

    @Test
    public void logoutLeavesTheVerification() {
        signUp(1000, "5550100043", "secret3", "B+");
        session("5550100043", "secret3", 1000);
        VerifyAccountActivity verify = Robolectric.buildActivity(VerifyAccountActivity.class).setup().get();
        // Logging out clears the session, returns to the launcher and finishes this screen.
        verify.logout(null);
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
        assertEquals(LauncherActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void waitingInstitutionMovesOnOnceApproved() {
        // Signs up with type 3000, which is not verified by OTP and instead waits for the server
        // to approve it.
        signUp(3000, "5550100051", "secret1", null);
        Intent intent = new Intent(context(), AfterRegistrationActivity.class)
                .putExtra("title", "Keep calm!").putExtra("msg", "Waiting");
        AfterRegistrationActivity after = Robolectric.buildActivity(AfterRegistrationActivity.class, intent).setup().get();
        assertEquals("Keep calm!", text(after, R.id.title));
        assertEquals("Waiting", text(after, R.id.msg));
        JSONObject before = BloodFriendsApi.userData;
        after.refresh(null);
        // Compares by reference: the refresh puts a new profile object in place even when nothing
        // about the account has changed.
        await(() -> BloodFriendsApi.userData != before);
        // Before approval the refresh starts no activity.
        assertNull(shadowOf(after).getNextStartedActivity());

        server.approve("5550100051");
        after.refresh(null);
        assertEquals(MainActivity.class.getName(), awaitNext(after).getComponent().getClassName());
    }
}
