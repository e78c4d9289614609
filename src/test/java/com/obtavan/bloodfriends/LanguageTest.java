/*
 * Tests the first-start language choice. The launcher sends a new install to the picker, the
 * choice is stored in the "lang" preferences, and later screens show strings of that language. A
 * donor then signs up on the Hindi form, to check that the server receives English place names.
 * Last, English is picked again.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import com.obtavan.bloodfriends.activity.DonorRegistrationActivity;
import com.obtavan.bloodfriends.activity.LanguageSelectionActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanguageTest extends AppTest {

    /** Chooses the language at the given row of the picker and opens the donor login it leads to. */
    private static Activity choose(Intent start, int row) {
        // The picker also works with a null intent. After submit it must start the login, which is
        // built with the donor login type added.
        LanguageSelectionActivity selection = Robolectric.buildActivity(LanguageSelectionActivity.class, start).setup().get();
        select(selection, R.id.lang, row);
        selection.findViewById(R.id.submit).performClick();
        Intent next = shadowOf(selection).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next.putExtra("loginType", "Donar")).setup().get();
    }

    @Test
    public void firstStartChoosesTheLanguageThenLogsIn() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LanguageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Row 1 of the picker is Hindi: it stores "hi", and the sign-up button text is in Hindi.
        Activity login = choose(next, 1);
        assertTrue(context().getSharedPreferences("lang", Context.MODE_PRIVATE).getBoolean("langselected", false));
        assertEquals("hi", context().getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", null));
        assertEquals("साइन अप करें", text(login, R.id.signup));

        // A donor signs up in Hindi; the server gets the English place names.
        login.findViewById(R.id.signup).performClick();
        Activity form = Robolectric.buildActivity(DonorRegistrationActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        fillDonor(form, "5550100015");
        select(form, R.id.country, 1);
        select(form, R.id.state, 1);
        // District row 2 is shown in Hindi on the form.
        select(form, R.id.district, 2);
        select(form, R.id.block, 3);
        assertEquals("हरिद्वार", ((Spinner) form.findViewById(R.id.district)).getSelectedItem());
        form.findViewById(R.id.button).performClick();
        awaitNext(form);
        // The stored profile holds the English name of each chosen place, joined here as
        // country/state/district/block.
        assertEquals("India/Uttarakhand/Haridwar/Roorkee", BloodFriendsApi.userData.optString("country") + "/"
                + BloodFriendsApi.userData.optString("state") + "/" + BloodFriendsApi.userData.optString("district")
                + "/" + BloodFriendsApi.userData.optString("block"));

        // Picking row 0 from a fresh picker switches back to English and stores "en".
        assertEquals("Sign up", text(choose(null, 0), R.id.signup));
        assertEquals("en", context().getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", null));
    }
}
