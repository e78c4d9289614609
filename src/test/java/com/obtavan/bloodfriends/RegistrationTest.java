/*
 * Drives each sign-up form from the login screen's sign-up button against the test server, reading
 * results from BloodFriendsApi.userData and the next started activity. Donors go on to OTP
 * verification, and institutions to a waiting screen until they are approved. opensFromMain then
 * checks that the new session opens the history screens from MainActivity. Other tests submit
 * partly filled forms and check which toast or field error stops them, and how the country, state,
 * district and block spinners refill one another.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.obtavan.bloodfriends.activity.ActivistRegistrationActivity;
import com.obtavan.bloodfriends.activity.AfterRegistrationActivity;
import com.obtavan.bloodfriends.activity.BloodBankRegistrationActivity;
import com.obtavan.bloodfriends.activity.DonateHistory;
import com.obtavan.bloodfriends.activity.DonorRegistrationActivity;
import com.obtavan.bloodfriends.activity.HospitalRegistrationActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.activity.RequestHistory;
import com.obtavan.bloodfriends.activity.VerifyAccountActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class RegistrationTest extends AppTest {

    /** The sign-up form that the login screen of that type opens. */
    private static Activity signUpForm(String loginType, Class<? extends Activity> form) {
        // The language is marked as chosen first, and the loginType extra decides which form the
        // sign-up button starts.
        languageChosen();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("loginType", loginType)).setup().get();
        // Idling lets the login finish its start-up before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.signup).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(form.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(form, next).setup().get();
    }

    private static String[] items(Activity form, int spinner) {
        Spinner s = (Spinner) form.findViewById(spinner);
        // Position 0 is left out, so an adapter of 3 entries gives the 2 at positions 1 and 2.
        String[] items = new String[s.getAdapter().getCount() - 1];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(s.getAdapter().getItem(i + 1));
        }
        return items;
    }

    private static SpinnerAdapter activists(Activity form) {
        // The adapter may still be null while the activist list loads, which callers wait for.
        return ((Spinner) form.findViewById(R.id.activistlist)).getAdapter();
    }

    private static CharSequence submit(Activity form) {
        // Returns the latest toast. This is null if none has been shown yet, or an older toast
        // when this press only set a field error.
        form.findViewById(R.id.button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static CharSequence error(Activity form, int field) {
        // The error set on the field, or null if the field passed.
        return ((TextView) form.findViewById(field)).getError();
    }

    /** From MainActivity the button opens the screen with the session that the sign-up made. */
    private static void opensFromMain(Intent main, int button, Class<? extends Activity> screen) {
        // MainActivity is started with the intent that verification or approval produced.
        MainActivity hub = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        hub.findViewById(button).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        // The opened screen waits for its sorry view and then must not have moved on to another
        // activity, showing the sign-up session is accepted there.
        await(() -> opened.findViewById(R.id.sorry).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(opened).getNextStartedActivity());
    }

    @Test
    public void donorSignsUpThenVerifiesByOtp() {
        Activity form = signUpForm("Donar", DonorRegistrationActivity.class);
        // Index 2 of country, state and district gives Nepal, Gandaki and Syangja, as the stored
        // profile shows.
        fillDonor(form, "5550100011");
        select(form, R.id.country, 2);
        select(form, R.id.state, 2);
        select(form, R.id.district, 2);
        submit(form);
        // A valid form leads to the verification screen, and the server has issued an OTP for the
        // new number.
        Intent verify = awaitNext(form);
        assertEquals(VerifyAccountActivity.class.getName(), verify.getComponent().getClassName());
        assertNotNull(server.getLastOtp("5550100011"));
        assertEquals("Nepal/Gandaki/Syangja/A+/Female", BloodFriendsApi.userData.optString("country") + "/"
                + BloodFriendsApi.userData.optString("state") + "/" + BloodFriendsApi.userData.optString("district")
                + "/" + BloodFriendsApi.userData.optString("bgroup") + "/" + BloodFriendsApi.userData.optString("gender"));

        VerifyAccountActivity verifying = Robolectric.buildActivity(VerifyAccountActivity.class, verify).setup().get();
        type(verifying, R.id.otp, server.getLastOtp("5550100011"));
        // The test passes null as the View, so the handler must work without it.
        verifying.verify(null);
        Intent main = awaitNext(verifying);
        opensFromMain(main, R.id.donations, DonateHistory.class);
        opensFromMain(main, R.id.requests, RequestHistory.class);
    }

    @Test
    public void institutionsSignUpThenWaitForApproval() {
        // The arrays run in parallel: the type given to login, the form it opens, the name field
        // id, and the acc_type the server stores; the activist form shares hname with the hospital
        // form.
        String[] types = {"Hospital", "BloodBank", "Activist"};
        Class<?>[] forms = {HospitalRegistrationActivity.class, BloodBankRegistrationActivity.class, ActivistRegistrationActivity.class};
        int[] names = {R.id.hname, R.id.bname, R.id.hname};
        int[] codes = {2000, 3000, 5000};
        for (int i = 0; i < types.length; i++) {
            Activity form = signUpForm(types[i], forms[i].asSubclass(Activity.class));
            type(form, names[i], types[i] + " One");
            select(form, R.id.country, 2);
            select(form, R.id.state, 1);
            select(form, R.id.district, 1);
            if (i == 0) {
                select(form, R.id.htype, 2);
            }
            // Each institution gets its own number: 5550100020, 5550100021 and 5550100022.
            String contactNo = "555010002" + i;
            type(form, R.id.contactno, contactNo);
            if (i == 1) {
                // The blood bank first tries a five-character password, which must be refused with
                // the short-password error before the valid one is typed.
                type(form, R.id.password, "abcde");
                type(form, R.id.repassword, "abcde");
                submit(form);
                assertEquals(form.getString(R.string.error_small_password), error(form, R.id.password));
            }
            type(form, R.id.password, "secret1");
            type(form, R.id.repassword, "secret1");
            type(form, R.id.telNo, "5550100999");
            submit(form);
            Intent waiting = awaitNext(form);
            assertEquals(AfterRegistrationActivity.class.getName(), waiting.getComponent().getClassName());
            assertEquals(contactNo, BloodFriendsApi.userData.optString("contact_no"));
            // Each account is stored unverified, with Kathmandu coming from index 1 of Nepal's
            // states and districts.
            assertEquals(codes[i], BloodFriendsApi.userData.optInt("acc_type"));
            assertEquals("Kathmandu", BloodFriendsApi.userData.optString("district"));
            assertEquals(0, BloodFriendsApi.userData.optInt("is_verified"));
            if (i == 0) {
                // The hospital type chosen at spinner index 2 is stored as 1.
                assertEquals(1, BloodFriendsApi.userData.optInt("htype"));
            }
            if (i == 2) {
                // Only the activist is approved; refreshing its waiting screen then moves on to
                // MainActivity with a usable session.
                server.approve(contactNo);
                AfterRegistrationActivity after = Robolectric.buildActivity(AfterRegistrationActivity.class, waiting).setup().get();
                after.refresh(null);
                opensFromMain(awaitNext(after), R.id.requests, RequestHistory.class);
            }
        }
    }

    @Test
    public void donorFormStopsAtTheFirstBadField() {
        Activity form = signUpForm("Donar", DonorRegistrationActivity.class);
        // An empty form stops at the name with a field error and no toast yet, so submit returns
        // null.
        assertNull(submit(form));
        assertEquals(form.getString(R.string.invalid_name), error(form, R.id.name));
        type(form, R.id.name, "Asha Rao");
        // From here the checks run in a fixed order, each reached only once the earlier ones pass:
        // gender, blood group, date of birth, contact, password length, password match, then
        // country, state, district and block.
        assertEquals(form.getString(R.string.please_select_gender), submit(form));
        select(form, R.id.gender, 2);
        assertEquals(form.getString(R.string.please_select_bgroup), submit(form));
        select(form, R.id.bgroup, 9);
        submit(form);
        assertEquals(form.getString(R.string.donor_reg_dob_required), error(form, R.id.dob));
        type(form, R.id.dob, "23/4/1990");
        // A space inside the contact number makes it invalid.
        type(form, R.id.contactno, "555 010001");
        submit(form);
        assertEquals(form.getString(R.string.invalid_mobile_no), error(form, R.id.contactno));
        type(form, R.id.contactno, "5550100012");
        type(form, R.id.password, "abcde");
        submit(form);
        assertEquals(form.getString(R.string.error_small_password), error(form, R.id.password));
        type(form, R.id.password, "secret1");
        type(form, R.id.repassword, "secret2");
        submit(form);
        assertEquals(form.getString(R.string.password_missmatch), error(form, R.id.repassword));
        type(form, R.id.repassword, "secret1");
        assertEquals(form.getString(R.string.please_select_country), submit(form));
        select(form, R.id.country, 1);
        assertEquals(form.getString(R.string.please_select_state), submit(form));
        select(form, R.id.state, 1);
        assertEquals(form.getString(R.string.please_select_district), submit(form));
        select(form, R.id.district, 1);
        assertEquals(form.getString(R.string.please_select_block), submit(form));
        // After every refusal, no activity has been started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void hospitalFormChecksTypeAndNumbers() {
        Activity form = signUpForm("Hospital", HospitalRegistrationActivity.class);
        type(form, R.id.hname, "City Hospital");
        select(form, R.id.country, 2);
        select(form, R.id.state, 1);
        select(form, R.id.district, 1);
        // The hospital type is checked before the contact number.
        assertEquals(form.getString(R.string.please_select_hospital_type), submit(form));
        select(form, R.id.htype, 1);
        // Five digits are too short, a number with a space is refused as a username, and a
        // six-digit telephone number is refused too.
        type(form, R.id.contactno, "55501");
        submit(form);
        assertEquals(form.getString(R.string.username_less), error(form, R.id.contactno));
        type(form, R.id.contactno, "555 0100");
        submit(form);
        assertEquals(form.getString(R.string.invalid_username), error(form, R.id.contactno));
        type(form, R.id.contactno, "5550100030");
        type(form, R.id.password, "secret1");
        type(form, R.id.repassword, "secret1");
        type(form, R.id.telNo, "555010");
        submit(form);
        assertEquals(form.getString(R.string.invalid_mobile_no), error(form, R.id.telNo));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void locationListsCascadeAndTheEnglishNamesAreSent() {
        // An approved activist account is made first so the activist list has a real entry to
        // choose.
        signUp(5000, "5550100014", "secret4", null);
        server.approve("5550100014");
        Activity form = signUpForm("Donar", DonorRegistrationActivity.class);
        fillDonor(form, "5550100013");
        select(form, R.id.country, 2);
        assertEquals("[Bagmati, Gandaki]", Arrays.toString(items(form, R.id.state)));
        // With Nepal chosen, the activist list loads with a single entry; with India it grows to
        // two.
        await(() -> activists(form) != null && activists(form).getCount() == 1);
        select(form, R.id.country, 1);
        assertEquals("[Uttarakhand, Delhi]", Arrays.toString(items(form, R.id.state)));
        await(() -> activists(form).getCount() == 2);
        // Entry 1, the approved activist, is chosen.
        select(form, R.id.activistlist, 1);
        select(form, R.id.state, 2);
        assertEquals("[New Delhi, South Delhi, North Delhi]", Arrays.toString(items(form, R.id.district)));
        select(form, R.id.district, 1);
        // Delhi's first district, New Delhi, hides the block spinner, while Nainital shows it with
        // its three blocks.
        assertEquals(View.GONE, form.findViewById(R.id.block).getVisibility());
        select(form, R.id.state, 1);
        assertEquals("[Dehradun, Haridwar, Nainital]", Arrays.toString(items(form, R.id.district)));
        select(form, R.id.district, 3);
        assertEquals(View.VISIBLE, form.findViewById(R.id.block).getVisibility());
        assertEquals("[Haldwani, Ramnagar, Bhimtal]", Arrays.toString(items(form, R.id.block)));
        select(form, R.id.block, 3);
        // The stored profile holds the chosen names and the activist's name.
        submit(form);
        awaitNext(form);
        assertEquals("India/Uttarakhand/Nainital/Bhimtal/User 5550100014", BloodFriendsApi.userData.optString("country") + "/"
                + BloodFriendsApi.userData.optString("state") + "/" + BloodFriendsApi.userData.optString("district")
                + "/" + BloodFriendsApi.userData.optString("block") + "/" + BloodFriendsApi.userData.optString("activist"));
    }
}
