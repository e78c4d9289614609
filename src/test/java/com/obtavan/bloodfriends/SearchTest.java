/*
 * Checks donor search from the form to the result list. SearchActivity collects a blood group, a
 * search type and a cascading country, state, district and block choice, then starts
 * SearchListActivity with them as extras. The list queries the server and fills a MyAdapter, with
 * a load-more row when more donors are left. Donors are created straight through the client and
 * verified with the last OTP the server issued for each number. Most tests skip the form and build
 * the list from an Intent made by search(), wait for an exact row count and read rows after
 * forcing a layout.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.bloodfriends.activity.SearchActivity;
import com.obtavan.bloodfriends.activity.SearchListActivity;
import com.obtavan.bloodfriends.adapter.MyAdapter;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTest {

    /** A verified, available donor in Uttarakhand. */
    private void donor(String contactNo, String group, String district, boolean plasma, String activistId) {
        // Every donor is Available, has type 1000, the given plasma flag and an optional activist
        // id. The OTP is read straight after signup because verifyAccount needs the code issued
        // for this number.
        ok(l -> BloodFriendsApi.signup(context(), "Donor " + contactNo, "Main road", contactNo, "India", "Uttarakhand",
                district, null, "secret1", null, 1000, "Male", group, "1/1/1990", null, null, activistId, null, null,
                "Available", plasma, false, null, false, false, l));
        ok(l -> BloodFriendsApi.verifyAccount(context(), server.getLastOtp(contactNo), l));
    }

    /**
     * Depth-first search for the first Button whose label equals text, so a matching plain
     * TextView is passed over. It returns null when nothing matches, and the callers' performClick
     * would then throw.
     */
    private static View withText(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A null district means any state and any district of India, otherwise Uttarakhand and that
     * district. No block extra is set.
     */
    private static Intent search(String group, String searchType, String district, String activist) {
        return new Intent(context(), SearchListActivity.class).putExtra("bloodGroup", group).putExtra("searchType", searchType)
                .putExtra("country", "India").putExtra("state", district == null ? "Any state" : "Uttarakhand")
                .putExtra("district", district == null ? "Any district" : district).putExtra("activist", activist);
    }

    private static RecyclerView results(Activity list, int rows) {
        RecyclerView view = list.findViewById(R.id.recyclerView);
        // Waits for an exact count that includes any load-more row, so ten donors with more to
        // come show as 11.
        await(() -> view.getAdapter() != null && view.getAdapter().getItemCount() == rows);
        return view;
    }

    private static View row(RecyclerView rows, int position) {
        rows.measure(0, 0);
        // Measuring with 0, an unspecified spec, and laying out 20000 pixels tall gives every row
        // a holder. findViewHolderForAdapterPosition returns null for rows that were never laid
        // out.
        rows.layout(0, 0, 480, 20000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the contact_no of each item in adapter order, after waiting for exactly rows items.
     */
    private static List<String> contacts(Intent intent, int rows) {
        MyAdapter adapter = (MyAdapter) results(Robolectric.buildActivity(SearchListActivity.class, intent).setup().get(), rows).getAdapter();
        List<String> contacts = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            contacts.add(adapter.getData(i).optString("contact_no"));
        }
        return contacts;
    }

    @Test
    public void guestFindsDonorsOfTheGroupAndPlace() {
        // Only the first of these three donors is A+ and in Dehradun.
        donor("5550100071", "A+", "Dehradun", false, null);
        donor("5550100072", "A+", "Haridwar", false, null);
        donor("5550100073", "B+", "Dehradun", false, null);
        languageChosen();
        // A guest session has type 0 and an empty password.
        session("guest@gmail.com", "", 0);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        withText(search.getWindow().getDecorView(), "A+").performClick();
        ((Spinner) search.findViewById(R.id.state)).setSelection(1);
        // The district spinner is filled only after the state change's posted work runs, so the
        // looper is idled before district 1 is chosen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((Spinner) search.findViewById(R.id.district)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        withText(search.getWindow().getDecorView(), search.getString(R.string.search_donor)).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals("Dehradun", intent.getStringExtra("district"));

        SearchListActivity list = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
        RecyclerView rows = results(list, 1);
        View card = row(rows, 0);
        assertEquals("Donor 5550100071", ((TextView) card.findViewById(R.id.donarName)).getText().toString());
        // Guests see only the first five digits of a donor's number.
        assertEquals("55501*****", ((TextView) card.findViewById(R.id.contactno)).getText().toString());
        assertEquals("Total 1", ((TextView) list.findViewById(R.id.total)).getText().toString());
        // The selection bar stays hidden for a guest; for a signed-in donor in
        // aDonorSelectsAtMostTen it shows.
        assertEquals(View.GONE, list.findViewById(R.id.bar).getVisibility());
    }

    /**
     * List.toString gives the form "[a, b]", so the assertions compare whole item lists in order.
     */
    private static String items(Activity activity, int spinner) {
        Spinner s = activity.findViewById(spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            items.add(String.valueOf(s.getAdapter().getItem(i)));
        }
        return items.toString();
    }

    @Test
    public void searchPlacesCascadeAndTheEnglishNamesAreSent() {
        languageChosen();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        View submit = withText(search.getWindow().getDecorView(), search.getString(R.string.search_donor));
        submit.performClick();
        // With no group chosen, submitting only toasts and starts nothing.
        assertEquals(search.getString(R.string.please_select_bgroup), ShadowToast.getTextOfLatestToast());
        withText(search.getWindow().getDecorView(), "B+").performClick();
        select(search, R.id.country, 1);
        // Country index 1 is Nepal, as the extras checked below show, and its states replace
        // India's in the next spinner.
        assertEquals("[Any state, Bagmati, Gandaki]", items(search, R.id.state));
        select(search, R.id.state, 2);
        assertEquals("[Any district, Kaski, Syangja]", items(search, R.id.district));
        select(search, R.id.district, 2);
        // For this place the block spinner is hidden, so no block extra is sent and it reads as
        // null.
        assertEquals(View.GONE, search.findViewById(R.id.block).getVisibility());
        submit.performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The extras are joined with slashes so one assertion covers them all; activist defaults
        // to "Any".
        assertEquals("Nepal/Gandaki/Syangja/null/Any", intent.getStringExtra("country") + "/" + intent.getStringExtra("state")
                + "/" + intent.getStringExtra("district") + "/" + intent.getStringExtra("block") + "/" + intent.getStringExtra("activist"));
        // searchDetails puts the group first, then the places joined by " >> ", ending with "Any
        // block" here.
        assertEquals("B+>>Nepal >> Gandaki >> Syangja >> Any block", intent.getStringExtra("searchDetails"));

        select(search, R.id.country, 0);
        select(search, R.id.state, 1);
        select(search, R.id.district, 3);
        // District index 3 of Uttarakhand is Nainital, per the extras asserted below, and its
        // blocks appear only for it.
        assertEquals("[Any block, Haldwani, Ramnagar, Bhimtal]", items(search, R.id.block));
        select(search, R.id.block, 3);
        ((Spinner) search.findViewById(R.id.spinner)).setSelection(2);
        submit.performClick();
        intent = shadowOf(search).getNextStartedActivity();
        assertEquals("India/Uttarakhand/Nainital/Bhimtal/plasma", intent.getStringExtra("country") + "/" + intent.getStringExtra("state")
                + "/" + intent.getStringExtra("district") + "/" + intent.getStringExtra("block") + "/" + intent.getStringExtra("searchType"));
    }

    @Test
    public void resultsFollowGroupTypePlaceAndActivist() {
        signUp(5000, "5550100079", "secret9", null);
        // The activist label is "(id) User number", built from the signed-up user's profile. The
        // donor below stores only the id between the parentheses, while the search sends the whole
        // label.
        String activist = "(" + BloodFriendsApi.userData.optString("id") + ") User 5550100079";
        server.approve("5550100079");
        donor("5550100074", "A+", "Dehradun", false, null);
        donor("5550100075", "A+", "Haridwar", true, null);
        donor("5550100076", "B+", "Dehradun", true, activist.substring(1, activist.indexOf(')')));
        languageChosen();
        // Each query narrows differently: a district filters by place and the plasma type keeps
        // only plasma donors. The "Covid Plasma Donor" group matches plasma donors of any blood
        // group, and an activist keeps only that activist's donors.
        assertEquals(Arrays.asList("5550100074", "5550100075"), contacts(search("A+", "rbc", null, "Any"), 2));
        assertEquals(Arrays.asList("5550100074"), contacts(search("A+", "rbc", "Dehradun", "Any"), 1));
        assertEquals(Arrays.asList("5550100075"), contacts(search("A+", "plasma", null, "Any"), 1));
        assertEquals(Arrays.asList("5550100075", "5550100076"), contacts(search("Covid Plasma Donor", "rbc", null, "Any"), 2));
        assertEquals(Arrays.asList("5550100076"), contacts(search("B+", "rbc", null, activist), 1));

        SearchListActivity none = Robolectric.buildActivity(SearchListActivity.class, search("O-", "rbc", null, "Any")).setup().get();
        // With no O- donor, the sorry view is shown instead of rows.
        await(() -> none.findViewById(R.id.sorry).getVisibility() == View.VISIBLE);
    }

    @Test
    public void moreDonorsArePagedInWithTheLoadMoreRow() {
        // Twelve O+ donors, numbered 5550100010 to 5550100021; the signed-in one is among them and
        // listed too.
        for (int i = 10; i < 22; i++) {
            donor("55501000" + i, "O+", "Dehradun", false, null);
        }
        languageChosen();
        session("5550100010", "secret1", 1000);
        ActivityController<SearchListActivity> controller = Robolectric.buildActivity(SearchListActivity.class, search("O+", "rbc", null, "Any")).setup();
        SearchListActivity list = controller.get();
        RecyclerView rows = results(list, 11);
        // The first page holds ten donors, and the total counts donors only, not the load-more row
        // of view type 1 at position 10.
        assertEquals("Total 10", ((TextView) list.findViewById(R.id.total)).getText().toString());
        assertEquals(1, rows.getAdapter().getItemViewType(10));
        // Clicking the load-more row fetches the last two donors. The list then holds twelve
        // donors and no load-more row.
        row(rows, 10).findViewById(R.id.text).performClick();
        results(list, 12);
        assertEquals("Total 12", ((TextView) list.findViewById(R.id.total)).getText().toString());
        MyAdapter adapter = (MyAdapter) rows.getAdapter();
        assertEquals("5550100021", adapter.getData(11).optString("contact_no"));
        assertEquals("5550100020", adapter.getData(10).optString("contact_no"));

        TextView total = list.findViewById(R.id.total);
        total.setText("");
        // The total is blanked and the activity taken through pause, stop, restart and resume.
        // This shows the total is written again on return and the pages are not appended a second
        // time.
        controller.pause().stop().restart().resume();
        await(() -> total.length() > 0);
        assertEquals("Total 12", total.getText().toString());
        assertEquals(12, rows.getAdapter().getItemCount());
    }

    @Test
    public void aDonorSelectsAtMostTen() {
        for (int i = 10; i < 22; i++) {
            donor("55501000" + i, "AB+", "Dehradun", false, null);
        }
        languageChosen();
        session("5550100010", "secret1", 1000);
        SearchListActivity list = Robolectric.buildActivity(SearchListActivity.class, search("AB+", "rbc", null, "Any")).setup().get();
        RecyclerView rows = results(list, 11);
        // A signed-in donor gets the selection bar that guests do not.
        assertEquals(View.VISIBLE, list.findViewById(R.id.bar).getVisibility());
        ((CheckBox) list.findViewById(R.id.selectAll)).setChecked(true);
        MyAdapter adapter = (MyAdapter) rows.getAdapter();
        for (int i = 0; i < 10; i++) {
            assertTrue(adapter.getData(i).optBoolean("isSelected"));
        }
        ((CheckBox) list.findViewById(R.id.selectAll)).setChecked(false);
        for (int i = 0; i < 10; i++) {
            row(rows, i).findViewById(R.id.selected).performClick();
        }
        row(rows, 10).findViewById(R.id.text).performClick();
        rows = results(list, 12);
        // With ten donors already selected, row 11 from the second page is refused with a toast
        // and stays unselected.
        row(rows, 11).findViewById(R.id.selected).performClick();
        assertEquals("You can't select more than 10 donor.", ShadowToast.getTextOfLatestToast());
        assertTrue(!adapter.getData(11).optBoolean("isSelected"));

        // Under a type 2000 session the cap does not apply: clicking all twelve rows leaves row 11
        // selected.
        session("5550100099", "secret1", 2000);
        SearchListActivity hospital = Robolectric.buildActivity(SearchListActivity.class, search("AB+", "rbc", null, "Any")).setup().get();
        MyAdapter all = (MyAdapter) results(hospital, 11).getAdapter();
        ((CheckBox) hospital.findViewById(R.id.selectAll)).setChecked(true);
        for (int i = 0; i < 10; i++) {
            assertTrue(all.getData(i).optBoolean("isSelected"));
        }
        row(results(hospital, 11), 10).findViewById(R.id.text).performClick();
        RecyclerView more = results(hospital, 12);
        for (int i = 0; i < 12; i++) {
            row(more, i).findViewById(R.id.selected).performClick();
        }
        assertTrue(all.getData(11).optBoolean("isSelected"));
    }
}
