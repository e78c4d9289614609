/*
 * Exercises the medical-history screen of a signed-in donor. A record is uploaded through
 * FileUploadDialog with a picture chosen from the gallery, then shown in the list, opened,
 * deleted, and checked against the server's list. screen() must run first in each test: it builds
 * the screen, waits for the empty state and opens the upload dialog, which pick() and upload()
 * then drive. A second test checks the order in which the dialog refuses incomplete or oversized
 * uploads.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtavan.bloodfriends.activity.FileUploadDialog;
import com.obtavan.bloodfriends.activity.MedicalHistoryActivity;
import com.obtavan.bloodfriends.activity.MedicalViewActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

/** Medical records uploaded with a picture, listed, opened and deleted. */
public class MedicalHistoryTest extends SignedInTest {

    /**
     * Id of the donor whose records every test uploads and lists.
     */
    private static final String DONOR = "9000000001";

    /**
     * Granting READ_MEDIA_IMAGES up front lets the image button go straight to the gallery Intent.
     * Waiting for the error view confirms the list loaded empty before the upload dialog is
     * opened.
     */
    private MedicalHistoryActivity screen() {
        verifiedDonor(DONOR, "secret1", "A+");
        session(DONOR, "secret1", 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MedicalHistoryActivity screen = Robolectric.buildActivity(MedicalHistoryActivity.class).setup().get();
        await(() -> screen.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.fab).performClick();
        return screen;
    }

    /**
     * Clicks the dialog's image button, checks that it asked for content with ACTION_GET_CONTENT,
     * and answers that request with RESULT_OK and the file's Uri, as a gallery would.
     */
    private static void pick(MedicalHistoryActivity screen, FileUploadDialog dialog, File file) {
        dialog.findViewById(R.id.image).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Sets the record title and clicks upload. Any check that fails shows a toast and keeps the
     * dialog open.
     */
    private static void upload(FileUploadDialog dialog, String title) {
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        dialog.findViewById(R.id.upload).performClick();
    }

    @Test
    public void recordIsUploadedShownOpenedAndDeleted() throws Exception {
        MedicalHistoryActivity screen = screen();
        FileUploadDialog dialog = (FileUploadDialog) ShadowDialog.getLatestDialog();
        pick(screen, dialog, picture("report.png"));
        upload(dialog, "Blood test");
        // The dialog closes only after the upload succeeds, so waiting for it also waits for the
        // server.
        await(() -> !dialog.isShowing());
        assertEquals("Medical record uploaded", ShadowToast.getTextOfLatestToast());

        RecyclerView records = screen.findViewById(R.id.recyclerView);
        View record = row(records, 0);
        assertEquals("Blood test", ((TextView) record.findViewById(R.id.text)).getText().toString());
        // The thumbnail loads after the row is bound, so the test waits for a drawable instead of
        // asserting at once.
        await(() -> ((ImageView) record.findViewById(R.id.image)).getDrawable() != null);
        record.performClick();
        // Tapping a row opens the viewer with the record's title, as carried in the Intent.
        MedicalViewActivity view = Robolectric.buildActivity(MedicalViewActivity.class, awaitNext(screen)).setup().get();
        assertEquals("Blood test", ((TextView) view.findViewById(R.id.title)).getText().toString());

        record.findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // On this confirmation dialog, the negative button is the one that deletes the record.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> screen.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, records.getVisibility());
        // After deletion, the screen shows its empty state, and the server holds no records for
        // this donor.
        assertEquals(0, list(l -> BloodFriendsApi.getMedicalHistory(context(), l)).length());
    }

    @Test
    public void uploadNeedsAFileATitleAndAtMostFiveMegabytes() throws Exception {
        MedicalHistoryActivity screen = screen();
        FileUploadDialog dialog = (FileUploadDialog) ShadowDialog.getLatestDialog();
        // The checks run in order: with no file chosen, the title is not looked at.
        upload(dialog, "Blood test");
        assertEquals(screen.getString(R.string.choose_file), ShadowToast.getTextOfLatestToast());

        pick(screen, dialog, picture("report.png"));
        // A title of only a space counts as missing.
        upload(dialog, " ");
        assertEquals(screen.getString(R.string.enter_title), ShadowToast.getTextOfLatestToast());

        File big = picture("scan.png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 5 * 1024 * 1024 + 1 is 5,242,881 bytes, one byte over the five-megabyte limit.
            file.setLength(5 * 1024 * 1024 + 1);
        }
        pick(screen, dialog, big);
        upload(dialog, "Scan");
        assertEquals(screen.getString(R.string.invalid_file_size), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // A refused file leaves the dialog open and stores nothing on the server.
        assertTrue(dialog.isShowing());
        assertEquals(0, list(l -> BloodFriendsApi.getMedicalHistory(context(), l)).length());
    }
}
