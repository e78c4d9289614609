/*
 * Drives the blood-request flow against the test server. A signed-in user selects donors on the
 * search list and submits a patient form. The donor accepts or rejects the request on the request
 * history, and the requester confirms it with the OTP the server issued for that donor. Server
 * state lasts for the whole of one test, so each test creates its accounts first and calls signIn
 * to switch users before opening that user's history. Every screen is built with Robolectric, and
 * the helpers then wait for its RecyclerView adapter because the rows only arrive after an
 * asynchronous client call.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.bloodfriends.activity.RequestHistory;
import com.obtavan.bloodfriends.activity.SearchListActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A blood request sent from the donor list, then answered and confirmed. */
public class RequestTest extends SignedInTest {

    /**
     * The two parties used by most tests: requestFromRequesterToDonor signs the requester up with
     * group B+, while the requests it sends ask for A+.
     */
    private static final String DONOR = "9000000001", REQUESTER = "9000000003";

    /**
     * Blocks until fetchRequestHistory answers for whichever user the client is signed in as.
     * list() returns null on error, so a failed call shows up as a NullPointerException at the
     * caller's length() or optJSONObject.
     */
    private static JSONArray history() {
        return list(l -> BloodFriendsApi.fetchRequestHistory(context(), l));
    }

    private SearchListActivity donorList() {
        SearchListActivity screen = Robolectric.buildActivity(SearchListActivity.class,
                new Intent(context(), SearchListActivity.class).putExtra("bloodGroup", "A+")).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // The adapter is set only after the search call returns, so until this wait ends row()
        // finds no holders.
        await(() -> rows.getAdapter() != null);
        return screen;
    }

    /**
     * Returns the dialog so callers can read the field errors; when validation fails the same
     * dialog stays showing and can be submitted again.
     */
    private static AlertDialog submitPatient(SearchListActivity screen, String name, String contact) {
        screen.findViewById(R.id.send_request).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.pname)).setText(name);
        ((TextView) dialog.findViewById(R.id.pcontactno)).setText(contact);
        dialog.findViewById(R.id.submit).performClick();
        return dialog;
    }

    @Test
    public void sendsABloodRequestToEachSelectedDonor() {
        verifiedDonor(DONOR, "secret1", "A+");
        verifiedDonor("9000000002", "secret2", "A+");
        // The sender signs up with type 2000 and has to be approved by the server before signIn
        // can load its profile.
        signUp(2000, "9000000009", "secret9", null);
        server.approve("9000000009");
        signIn("9000000009", "secret9", 2000);

        SearchListActivity screen = donorList();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        row(rows, 0).findViewById(R.id.selected).performClick();
        row(rows, 1).findViewById(R.id.selected).performClick();
        submitPatient(screen, "Asha", "9000000100");

        // The toast marks the end of both sends, so the history is read only after it appears.
        await(() -> screen.getString(R.string.blood_request_send).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray sent = history();
        // Each selected donor gets its own stored request, so two selected rows give two entries,
        // each carrying the patient name and the list's group.
        assertEquals(2, sent.length());
        assertEquals("Asha", sent.optJSONObject(0).optString("patient_name"));
        assertEquals("A+", sent.optJSONObject(1).optString("bgroup"));
    }

    @Test
    public void requestNeedsASelectedDonorAndThePatientsNameAndContact() {
        verifiedDonor(DONOR, "secret1", "A+");
        verifiedDonor(REQUESTER, "secret3", "B+");
        session(REQUESTER, "secret3", 1000);
        SearchListActivity screen = donorList();

        // With no row selected, the click shows only a toast and opens no dialog.
        screen.findViewById(R.id.send_request).performClick();
        assertEquals(screen.getString(R.string.please_select_one), ShadowToast.getTextOfLatestToast());

        row(screen.findViewById(R.id.recyclerView), 0).findViewById(R.id.selected).performClick();
        AlertDialog dialog = submitPatient(screen, "", "9000000100");
        assertEquals(screen.getString(R.string.erro_patient_name), ((TextView) dialog.findViewById(R.id.pname)).getError().toString());
        dialog = submitPatient(screen, "Asha", "");
        assertEquals(screen.getString(R.string.error_contact), ((TextView) dialog.findViewById(R.id.pcontactno)).getError().toString());
        assertTrue(dialog.isShowing());
        // Neither failed submit reaches the server, so the user's history stays empty.
        assertEquals(0, history().length());
    }

    /**
     * Signs in with type 1000 and opens that user's history, waiting for its adapter in the same
     * way as donorList.
     */
    private RequestHistory requests(String contactNo, String password) {
        signIn(contactNo, password, 1000);
        RequestHistory screen = Robolectric.buildActivity(RequestHistory.class).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        await(() -> rows.getAdapter() != null);
        return screen;
    }

    private static View card(RequestHistory screen, int position) {
        return row(screen.findViewById(R.id.recyclerView), position);
    }

    /**
     * On the donor's side an accepted status reads as the accepted text, a newline and the OTP, so
     * callers waiting for acceptance use startsWith.
     */
    private static String status(RequestHistory screen, int position) {
        return ((TextView) card(screen, position).findViewById(R.id.status)).getText().toString();
    }

    /**
     * Each request is sent through the client and awaited by ok(). Two calls give the donor two
     * cards, at positions 0 and 1.
     */
    private void requestFromRequesterToDonor(int times) {
        verifiedDonor(DONOR, "secret1", "A+");
        verifiedDonor(REQUESTER, "secret3", "B+");
        for (int n = 0; n < times; n++) {
            ok(l -> BloodFriendsApi.sendRequest(context(), "A+", DONOR, "Asha", "9000000100", "Main road", "R-7", l));
        }
    }

    /** One request from the requester, accepted on the donor's request history. */
    private RequestHistory acceptedByTheDonor() {
        requestFromRequesterToDonor(1);
        RequestHistory donor = requests(DONOR, "secret1");
        // Accepting is what makes the server issue the OTP that the donor's card then shows.
        card(donor, 0).findViewById(R.id.accept).performClick();
        await(() -> status(donor, 0).startsWith(donor.getString(R.string.accepted)));
        return donor;
    }

    /**
     * The dialog's custom view is itself the EditText. Idling the main looper runs the work posted
     * by the button before callers check toasts or status.
     */
    private static void confirm(RequestHistory screen, String otp) {
        card(screen, 0).findViewById(R.id.confirm).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(otp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void donorAcceptsAndTheRequesterConfirmsTheDonationWithTheDonorsOtp() {
        RequestHistory donor = acceptedByTheDonor();
        String otp = server.getLastOtp(DONOR);
        // The donor sees the code beside the status, but the requester's card below shows only the
        // accepted text.
        assertEquals(donor.getString(R.string.accepted) + "\n(OTP " + otp + ")", status(donor, 0));

        RequestHistory requester = requests(REQUESTER, "secret3");
        assertEquals(requester.getString(R.string.accepted), status(requester, 0));
        confirm(requester, otp);
        await(() -> requester.getString(R.string.donated).equals(status(requester, 0)));
        // A correct OTP marks the stored request as donated, not just the card.
        assertEquals(1, history().optJSONObject(0).optInt("is_donated"));
    }

    @Test
    public void eachRoleSeesItsActionsAndTheAnswers() {
        requestFromRequesterToDonor(2);

        RequestHistory requester = requests(REQUESTER, "secret3");
        assertEquals(requester.getString(R.string.pending), status(requester, 0));
        assertEquals(View.GONE, card(requester, 0).findViewById(R.id.actions).getVisibility());
        // Before acceptance the requester sees only the first five digits of the contact, followed
        // by five stars.
        assertEquals("90000*****", ((TextView) card(requester, 0).findViewById(R.id.contactno)).getText().toString());

        RequestHistory donor = requests(DONOR, "secret1");
        card(donor, 0).findViewById(R.id.accept).performClick();
        await(() -> status(donor, 0).startsWith(donor.getString(R.string.accepted)));
        card(donor, 1).findViewById(R.id.reject).performClick();
        await(() -> donor.getString(R.string.rejected).equals(status(donor, 1)));
        // The OTP is read after the reject, so the check below holds only if rejecting issues no
        // newer OTP for the donor.
        String otp = server.getLastOtp(DONOR);

        // A fresh history shows that both answers were stored on the server and not only drawn on
        // the old cards.
        RequestHistory again = requests(DONOR, "secret1");
        assertEquals(again.getString(R.string.accepted) + "\n(OTP " + otp + ")", status(again, 0));
        // Once the donor has accepted, they see the patient's full contact number.
        assertEquals("9000000100", ((TextView) card(again, 0).findViewById(R.id.contactno)).getText().toString());
        assertEquals(again.getString(R.string.rejected), status(again, 1));

        RequestHistory back = requests(REQUESTER, "secret3");
        assertEquals(View.VISIBLE, card(back, 0).findViewById(R.id.confirm).getVisibility());
        // After acceptance the requester sees the donor's full number instead of the masked form.
        assertEquals(DONOR, ((TextView) card(back, 0).findViewById(R.id.contactno)).getText().toString());
        assertEquals(back.getString(R.string.rejected), status(back, 1));
        assertEquals(View.GONE, card(back, 1).findViewById(R.id.actions).getVisibility());
    }

    @Test
    public void confirmationRefusesAShortOrWrongOtp() {
        RequestHistory donor = acceptedByTheDonor();
        String otp = server.getLastOtp(DONOR);
        // Picks a six-digit code that cannot equal the issued one: if the OTP happens to be
        // 123456, the other fixed value is used.
        String wrong = otp.equals("123456") ? "654321" : "123456";

        RequestHistory requester = requests(REQUESTER, "secret3");
        // Dropping the first digit leaves five digits, which the app refuses on the device with
        // the invalid_otp toast. The reset clears that toast so the server's own "Invalid OTP"
        // answer to the wrong code can be told apart.
        confirm(requester, otp.substring(1));
        assertEquals(requester.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        confirm(requester, wrong);
        await(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(requester.getString(R.string.accepted), status(requester, 0));
        // Neither attempt changes the card or the stored is_donated flag.
        assertEquals(0, history().optJSONObject(0).optInt("is_donated"));
    }

    @Test
    public void aCardUsedAgainForAReceivedRequestOffersAcceptAndReject() {
        RequestHistory donor = acceptedByTheDonor();
        // This second request is addressed to the requester, so their history now holds a received
        // card next to the accepted one they sent.
        ok(l -> BloodFriendsApi.sendRequest(context(), "B+", REQUESTER, "Ravi", "9000000101", "Main road", "R-8", l));

        RequestHistory requester = requests(REQUESTER, "secret3");
        assertEquals(View.VISIBLE, card(requester, 1).findViewById(R.id.confirm).getVisibility());
        RecyclerView rows = requester.findViewById(R.id.recyclerView);
        // The holder of the accepted card is rebound with position 0's item, as recycling would
        // do. It must show accept and reject again, so binding has to reset the visibility left
        // over from the confirm state.
        RecyclerView.ViewHolder accepted = rows.findViewHolderForAdapterPosition(1);
        ((RecyclerView.Adapter) rows.getAdapter()).onBindViewHolder(accepted, 0);
        assertEquals(View.VISIBLE, accepted.itemView.findViewById(R.id.accept).getVisibility());
        assertEquals(View.VISIBLE, accepted.itemView.findViewById(R.id.reject).getVisibility());
    }

    @Test
    public void theDatePickerStaysWhenTheScreenIsRecreated() {
        verifiedDonor(DONOR, "secret1", "A+");
        signIn(DONOR, "secret1", 1000);
        ActivityController<RequestHistory> controller = Robolectric.buildActivity(RequestHistory.class).setup();
        controller.get().findViewById(R.id.cal).performClick();
        // Committing the picker fragment before recreate() lets the fragment manager save it and
        // restore it into the new activity under the same tag.
        controller.get().getFragmentManager().executePendingTransactions();
        RequestHistory again = controller.recreate().get();
        DialogFragment picker = (DialogFragment) again.getFragmentManager().findFragmentByTag("datePicker");
        assertTrue(picker.getDialog().isShowing());
    }
}
