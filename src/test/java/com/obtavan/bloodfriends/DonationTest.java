/*
 * Tests the donor's history screen: the list of donations, the countdown of days to wait and the
 * points. Donations are made end to end through the client. The requester sends a request, the
 * donor accepts it, and the requester validates it with the OTP the server sent the donor; signIn
 * switches the active user between these steps. The screen is then built for the donor and read
 * once its adapter is set.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtavan.bloodfriends.activity.DonateHistory;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Locale;

/** The donor's donations, the days to wait from the last one, the points. */
public class DonationTest extends SignedInTest {

    /**
     * Contact numbers that serve as the two users' ids; each test that donates verifies both
     * first.
     */
    private static final String DONOR = "9000000001", REQUESTER = "9000000003";

    /** The requester asks the donor for that patient, the donor accepts, the requester confirms; the donor is signed in. */
    private void donate(String patient) {
        signIn(REQUESTER, "secret3", 1000);
        ok(l -> BloodFriendsApi.sendRequest(context(), "A+", DONOR, patient, "9000000100", "Main road", "R-7", l));
        signIn(DONOR, "secret1", 1000);
        // The donor takes the first request of its history, the one just sent; the same JSONObject
        // supplies the id that is later validated.
        JSONObject request = list(l -> BloodFriendsApi.fetchRequestHistory(context(), l)).optJSONObject(0);
        ok(l -> BloodFriendsApi.acceptRequest(null, request, l));
        signIn(REQUESTER, "secret3", 1000);
        // The requester validates with the donor's last OTP, read from the server right after the
        // acceptance.
        ok(l -> BloodFriendsApi.validateDonation(null, request.optString("id"), server.getLastOtp(DONOR), l));
        // Ends with the donor signed in, which the callers need before they open the history
        // screen.
        signIn(DONOR, "secret1", 1000);
    }

    /** The history screen once its list is shown. */
    private static ListView donations() {
        // Waiting for the adapter makes sure the server's answer is bound before any row is read.
        DonateHistory screen = Robolectric.buildActivity(DonateHistory.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /** The details that a tap on the row shows. */
    private static String details(View row) {
        // A tap on the row opens a dialog; its HTML is the last data loaded into the WebView found
        // in the dialog's view tree.
        row.performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog details = ShadowDialog.getLatestDialog();
        return shadowOf(find(details.getWindow().getDecorView(), WebView.class)).getLastLoadData().data;
    }

    @Test
    public void listsTheDonationsCountsDownFromTheLastAndShowsItsDetails() {
        verifiedDonor(DONOR, "secret1", "A+");
        verifiedDonor(REQUESTER, "secret3", "B+");
        donate("Asha");

        ListView list = donations();
        DonateHistory screen = (DonateHistory) list.getContext();
        // The countdown is read after two seconds of looper time: a donation made today leaves 90
        // days, shown as text and as progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("90", text(screen, R.id.daysLeft));
        assertEquals(90, ((ProgressBar) screen.findViewById(R.id.days_left_progress)).getProgress());
        // One donation gives 75 points, against 25 with none in the last test.
        assertEquals(screen.getString(R.string.my_points) + " : 75", text(screen, R.id.points));

        View row = list.getAdapter().getView(0, null, list);
        LocalDate today = LocalDate.now();
        // The date column joins the unpadded day, the full US English month name and the year with
        // hyphens.
        assertEquals(today.getDayOfMonth() + "-" + new DateFormatSymbols(Locale.US).getMonths()[today.getMonthValue() - 1]
                + "-" + today.getYear(), ((TextView) row.findViewById(R.id.date)).getText().toString());
        String html = details(row);
        assertTrue(html, html.contains("Patient: Asha (9000000100)"));
    }

    @Test
    public void aRowViewUsedAgainOpensTheDonationItNowShows() {
        verifiedDonor(DONOR, "secret1", "A+");
        verifiedDonor(REQUESTER, "secret3", "B+");
        donate("Asha");
        donate("Ravi");

        ListView list = donations();
        // Row 0's view is handed back as the convertView for position 1, and the details must then
        // be of position 1. That is Asha's, so the later donation to Ravi is listed first.
        View row = list.getAdapter().getView(0, null, list);
        String html = details(list.getAdapter().getView(1, row, list));
        assertTrue(html, html.contains("Patient: Asha (9000000100)"));
    }

    @Test
    public void withoutDonationsThereIsNothingToWaitFor() {
        verifiedDonor(DONOR, "secret1", "A+");
        // The session is set directly, and no donation is made.
        session(DONOR, "secret1", 1000);

        DonateHistory screen = Robolectric.buildActivity(DonateHistory.class).setup().get();
        // With no donations the sorry view shows and the list is gone, with a wait of 0 and 25
        // points.
        await(() -> screen.findViewById(R.id.sorry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.listView).getVisibility());
        assertEquals("0", text(screen, R.id.daysLeft));
        assertEquals(screen.getString(R.string.my_points) + " : 25", text(screen, R.id.points));
    }
}
