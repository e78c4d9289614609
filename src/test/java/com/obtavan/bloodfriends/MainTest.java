/*
 * Checks the main screen of a signed-in donor: each menu button opens its screen with the expected
 * "type" extra, and the pandemic button opens its dialog. It also covers the language dialog,
 * logout, and the feed built from posts on the test server. Each test starts from main(), which
 * seeds a verified donor with a stored session before building MainActivity.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.bloodfriends.activity.DonateHistory;
import com.obtavan.bloodfriends.activity.EditProfileActivity;
import com.obtavan.bloodfriends.activity.FAQActivity;
import com.obtavan.bloodfriends.activity.HospitalBBankActivistListActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.activity.MedicalHistoryActivity;
import com.obtavan.bloodfriends.activity.RequestHistory;
import com.obtavan.bloodfriends.activity.SearchActivity;
import com.obtavan.bloodfriends.dialog.PandemicRequirementOptionsDialog;
import com.obtavan.bloodfriends.util.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends AppTest {

    /**
     * Seeds a chosen language, a verified donor and a remembered session, so MainActivity starts
     * signed in rather than being sent to login.
     */
    private MainActivity main() {
        languageChosen();
        verifiedDonor("5550100061", "secret1", "A+");
        session("5550100061", "secret1", 1000);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void everyDestinationOpensWithItsExtras() {
        MainActivity main = main();
        assertNull(ShadowDialog.getLatestDialog());
        // buttons, screens and types are parallel arrays read by the same index. For example, at i
        // = 6 the bloodBanks button must open HospitalBBankActivistListActivity with type 3000.
        int[] buttons = {R.id.search, R.id.requests, R.id.donations, R.id.editProfile, R.id.medicalHistory,
                R.id.hospitals, R.id.bloodBanks, R.id.activists, R.id.faq};
        Class<?>[] screens = {SearchActivity.class, RequestHistory.class, DonateHistory.class, EditProfileActivity.class,
                MedicalHistoryActivity.class, HospitalBBankActivistListActivity.class, HospitalBBankActivistListActivity.class,
                HospitalBBankActivistListActivity.class, FAQActivity.class};
        // Because getIntExtra defaults to 0, an entry of 0 accepts either no extra or an explicit
        // 0. The hospitals, bloodBanks and activists buttons share one list screen and are told
        // apart only by 2000, 3000 and 5000.
        int[] types = {0, 0, 0, 0, 0, 2000, 3000, 5000, 0};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click is checked at once, so the next started activity always belongs to the
            // button just clicked.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(types[i], next.getIntExtra("type", 0));
        }
        main.findViewById(R.id.pandemic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pandemic button shows a dialog in place and does not leave the main screen.
        assertTrue(dialog instanceof PandemicRequirementOptionsDialog && dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void languageIsChangedFromTheDialogAndLogoutEndsTheSession() {
        MainActivity main = main();
        // Clearing the "lang" preferences makes the later checks prove that the dialog itself
        // writes langselected and "en".
        context().getSharedPreferences("lang", Context.MODE_PRIVATE).edit().clear().commit();
        main.findViewById(R.id.language).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // Submitting without changing anything saves "en" as the language.
        dialog.findViewById(R.id.submit).performClick();
        assertTrue(context().getSharedPreferences("lang", Context.MODE_PRIVATE).getBoolean("langselected", false));
        assertEquals("en", context().getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", null));
        assertTrue(main.isFinishing());
        assertFalse(dialog.isShowing());
        // The main screen restarts itself through the application after a language change, so the
        // started Intent is read from the application's shadow and not the activity's.
        assertEquals(MainActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logout ends the session, returns to the launcher and finishes the main screen.
        again.findViewById(R.id.logout).performClick();
        assertFalse(SessionManager.getInstance(context()).isLoggedIn());
        assertEquals(LauncherActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void feedShowsThePostsOfTheServer() {
        server.addPost("101", "Blood Friends", "mobile_status_update", "Donate blood on Sunday", null, null, null);
        // The second post added is expected first, so the feed lists the newest post at the top.
        server.addPost("101", "Blood Friends", "mobile_status_update", "Camp at the town hall", null, null, null);
        Activity main = main();
        RecyclerView feed = main.findViewById(R.id.feed);
        await(() -> feed.getAdapter() != null);
        assertEquals(2, feed.getAdapter().getItemCount());
        // Without a measure and layout pass, the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition finds nothing. The 4000-pixel height leaves room for
        // the first row.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 4000);
        TextView newest = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txtStatusMsg);
        assertEquals("Camp at the town hall", newest.getText().toString());
    }
}
