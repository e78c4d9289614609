/*
 * Fills in the pandemic requirement dialog opened from the launcher without signing in, or from
 * the main screen of a signed-in donor. It checks what the test server stores and what answer the
 * user sees. Each test opens the dialog with open(), picks a requirement type with choose(), fills
 * fields with type() and attaches images with pick(). It then reads the stored requests back
 * through requests(). Waiting after choose() gives the form's place lists time to fill, and the
 * last test shows that a form sent before that wait still succeeds.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.dialog.PandemicRequirementOptionsDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

/** A pandemic requirement with its images, from the launcher or the main screen. */
public class PandemicTest extends SignedInTest {

    /**
     * Grants the image permission before the dialog exists, so later picks go straight to the
     * gallery. Idling lets the dialog appear before it is fetched as the latest one.
     */
    private static PandemicRequirementOptionsDialog open(Activity host) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        host.findViewById(R.id.pandemic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PandemicRequirementOptionsDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the form of that type and lets it lay out, its place spinners filling in. */
    private static void choose(PandemicRequirementOptionsDialog dialog, int type) {
        dialog.findViewById(type).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Answers the gallery request started by the dialog's pickImage button with the picture's file
     * Uri, as if the user had chosen it.
     */
    private static void pick(Activity host, PandemicRequirementOptionsDialog dialog, String name) throws Exception {
        dialog.findViewById(R.id.pickImage).performClick();
        Intent gallery = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(name))));
    }

    private static void type(PandemicRequirementOptionsDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Parses the server's stored pandemic requests as a JSON array, so each call sees the current
     * state.
     */
    private JsonArray requests() {
        return JsonParser.parseString(server.getPandemicRequests()).getAsJsonArray();
    }

    @Test
    public void equipmentRequestIsStoredWithItsImages() throws Exception {
        languageChosen();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        PandemicRequirementOptionsDialog dialog = open(launcher);
        choose(dialog, R.id.equipment);
        type(dialog, R.id.nameInput, "Oxygen concentrator");
        type(dialog, R.id.quantity, "2");
        type(dialog, R.id.contactPerson, "Ravi");
        type(dialog, R.id.contactNo, "9000000200");
        type(dialog, R.id.cityOrVillage, "Raipur");
        pick(launcher, dialog, "one.png");
        pick(launcher, dialog, "two.png");
        dialog.findViewById(R.id.submit).performClick();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        // The answer dialog appears after the server stores the request, so at that point exactly
        // one request is present.
        assertEquals(1, requests().size());
        JsonObject stored = requests().get(0).getAsJsonObject();
        assertEquals("MEDICAL_EQUIPMENT", stored.get("reqType").getAsString());
        assertEquals("Oxygen concentrator", stored.get("name").getAsString());
        assertEquals("2", stored.get("quantity").getAsString());
        // The country was never typed, so "India" comes from the form's own place fields.
        assertEquals("India", stored.get("country").getAsString());
        assertEquals(2, stored.getAsJsonArray("images").size());
        // The message joins the request number, the item name, the count of the two attached
        // images, and the contact person and number typed above.
        assertEquals("Your request no. 1 for Oxygen concentrator with 2 image(s) is received. We will contact Ravi on 9000000200.",
                shadowOf(answer).getMessage().toString());
        // Confirming the answer also closes the requirement dialog.
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachTypeHasItsFormAndTheQuantityStaysWithinOneToTwenty() throws Exception {
        verifiedDonor("9000000001", "secret1", "A+");
        session("9000000001", "secret1", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PandemicRequirementOptionsDialog dialog = open(main);
        choose(dialog, R.id.equipment);
        pick(main, dialog, "one.png");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgRecycler).getVisibility());
        // Back from a form returns to the type chooser in layout1 rather than closing the dialog.
        dialog.onBackPressed();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout1).getVisibility());

        choose(dialog, R.id.medicine);
        assertEquals(main.getString(R.string.medicine_name), ((TextView) dialog.findViewById(R.id.nameTitle)).getText().toString());
        assertEquals(main.getString(R.string.doctor_prescription), ((TextView) dialog.findViewById(R.id.imageTitle)).getText().toString());
        // The medicine form hides the image list, so the picture picked for equipment is not shown
        // there.
        assertEquals(View.GONE, dialog.findViewById(R.id.imgRecycler).getVisibility());
        EditText quantity = dialog.findViewById(R.id.quantity);
        // The quantity field keeps only values from 1 to 20: "25" and "0" are cleared. Appending
        // "1" to "20" would give "201", so the field stays at "20".
        quantity.setText("25");
        assertEquals("", quantity.getText().toString());
        quantity.setText("0");
        assertEquals("", quantity.getText().toString());
        quantity.setText("20");
        quantity.append("1");
        assertEquals("20", quantity.getText().toString());
        dialog.onBackPressed();

        choose(dialog, R.id.beds);
        assertEquals(View.GONE, dialog.findViewById(R.id.nameLayout).getVisibility());
        ((Spinner) dialog.findViewById(R.id.bedType)).setSelection(2);
        type(dialog, R.id.contactNo, "9000000200");
        dialog.findViewById(R.id.submit).performClick();
        // Without a contact person, the form refuses to send and nothing reaches the server.
        await(() -> "Contact person is required".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, requests().size());

        type(dialog, R.id.contactPerson, "Ravi");
        dialog.findViewById(R.id.submit).performClick();
        await(() -> requests().size() == 1);
        JsonObject stored = requests().get(0).getAsJsonObject();
        assertEquals("HOSPITAL_BEDS", stored.get("reqType").getAsString());
        assertEquals("ICU", stored.get("name").getAsString());
        // No quantity is typed in the bed form; the stored "20" is what the quantity field still
        // held from the medicine form.
        assertEquals("20", stored.get("quantity").getAsString());
        assertEquals(0, stored.getAsJsonArray("images").size());
    }

    @Test
    public void aFormSentBeforeItsPlaceListsFillIsStoredAndAnUnreachableServerIsShown() throws Exception {
        languageChosen();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        PandemicRequirementOptionsDialog dialog = open(launcher);
        // Clicks the medicine type directly, without the wait in choose(), so the form is sent
        // before its place lists have filled.
        dialog.findViewById(R.id.medicine).performClick();
        type(dialog, R.id.nameInput, "Remdesivir");
        type(dialog, R.id.contactPerson, "Ravi");
        type(dialog, R.id.contactNo, "9000000200");
        dialog.findViewById(R.id.submit).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remdesivir", requests().get(0).getAsJsonObject().get("name").getAsString());

        // Port 0 takes a free port, and closing the socket at the end of the block leaves nothing
        // listening there. Requests to baseUrl are then refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            BloodFriendsApi.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        dialog.findViewById(R.id.submit).performClick();
        // Waits for a newer alert than the first answer, and expects it to carry the error title.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != answer);
        assertEquals(launcher.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
