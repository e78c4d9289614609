/*
 * Tests the directory screen, which lists approved institutions of one account type, and the FAQ
 * screen. Each test signs institutions up through the client against the per-test server and
 * approves some of them there. It then builds the list screen with a type extra and waits for its
 * RecyclerView adapter before reading rows. One screen class serves all three types: the extra
 * picks both the title and the rows, and a missing extra ends the screen with a toast.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.bloodfriends.activity.FAQActivity;
import com.obtavan.bloodfriends.activity.HospitalBBankActivistListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The lists of approved institutions, and the FAQ. */
public class DirectoryTest extends SignedInTest {

    /**
     * Builds and sets up the screen for the given type extra, then idles the main looper until the
     * adapter is set, which happens only after the server has answered; callers can read the item
     * count right away.
     */
    private static HospitalBBankActivistListActivity list(int type) {
        HospitalBBankActivistListActivity screen = Robolectric.buildActivity(HospitalBBankActivistListActivity.class,
                new Intent(context(), HospitalBBankActivistListActivity.class).putExtra("type", type)).setup().get();
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        await(() -> rows.getAdapter() != null);
        return screen;
    }

    /**
     * Reads a text view inside a row, where the inherited text helper looks the id up in an
     * activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void hospitalsAppearOnceApproved() {
        // An unapproved hospital is not listed: the list is empty even though the account exists.
        signUp(2000, "9000000020", "secret", null);
        assertEquals(0, ((RecyclerView) list(2000).findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        server.approve("9000000020");
        HospitalBBankActivistListActivity screen = list(2000);
        assertEquals(screen.getString(R.string.hospital_list), screen.getTitle().toString());
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The row shows a 1-based serial with a dot and the name in upper case. The address parts
        // are joined with ", ", and the empty part comes from the null that signUp passes after
        // the district. The contact is the institution number that signUp supplies, not the login
        // number.
        View row = row(rows, 0);
        assertEquals("1.", text(row, R.id.sno));
        assertEquals("USER 9000000020", text(row, R.id.name));
        assertEquals("Address : Main road, , Dehradun, Uttarakhand, India", text(row, R.id.address));
        assertEquals("Contact No : 5550100999", text(row, R.id.contactno));
    }

    @Test
    public void theTypeChoosesTitleAndRows() {
        signUp(2000, "9000000020", "secret", null);
        signUp(3000, "9000000030", "secret", null);
        signUp(5000, "9000000050", "secret", null);
        server.approve("9000000020");
        server.approve("9000000030");
        server.approve("9000000050");

        // With one approved account of each type, each list holds only its own type, so the
        // blood-bank list has exactly one row.
        HospitalBBankActivistListActivity banks = list(3000);
        assertEquals(banks.getString(R.string.bbank_list), banks.getTitle().toString());
        assertEquals("USER 9000000030", text(row(banks.findViewById(R.id.recyclerView), 0), R.id.name));
        assertEquals(1, ((RecyclerView) banks.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        HospitalBBankActivistListActivity activists = list(5000);
        assertEquals(activists.getString(R.string.activist_list), activists.getTitle().toString());
        assertEquals("USER 9000000050", text(row(activists.findViewById(R.id.recyclerView), 0), R.id.name));

        // Built with no extra, the screen toasts invalid_argument and finishes.
        HospitalBBankActivistListActivity none = Robolectric.buildActivity(HospitalBBankActivistListActivity.class).setup().get();
        assertEquals(none.getString(R.string.invalid_argument), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void faqShowsTheQuestionsAndAnswers() {
        // The FAQ text is checked only by its prefix and by one question with its answer.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        assertEquals(faq.getString(R.string.faq), faq.getTitle().toString());
        String text = ((TextView) faq.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.startsWith("FAQ: Blood Friends"));
        assertTrue(text, text.contains("1. How much blood do they take?\nA unit of blood is about 500 ml"));
    }
}
