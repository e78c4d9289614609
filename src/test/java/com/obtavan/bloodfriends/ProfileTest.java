/*
 * Drives the edit-profile screen against the test server. editProfile signs a verified donor in,
 * opens the screen from MainActivity, and picks a state and then a district. The tests then change
 * fields and press update, which brings up an OTP dialog. The stored profile changes only after
 * the right code is entered, and name() confirms this by signing in again. The picture test plays
 * the camera by filling the empty file the screen prepared, then checks the colour of the shown
 * bitmap with shows.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtavan.bloodfriends.activity.EditProfileActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

/** The profile changed in two passes (the form, then the OTP) and a new picture. */
public class ProfileTest extends SignedInTest {

    /**
     * Contact number of the donor each test signs in as; the server's starting name for this
     * account is "User " followed by it.
     */
    private static final String DONOR = "9000000001";

    private EditProfileActivity editProfile() {
        // A verified A+ donor with password secret1 is created and a session for it stored, so
        // MainActivity opens for a signed-in user.
        verifiedDonor(DONOR, "secret1", "A+");
        session(DONOR, "secret1", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.editProfile).performClick();
        // The screen is built from the intent MainActivity started, then the main looper is idled
        // so its loading work is done before the spinners are set.
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, awaitNext(main)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // State goes first, as the district choices depend on it; the tests later expect the
        // stored district to be Dehradun.
        select(screen.findViewById(R.id.state), "Uttarakhand");
        select(screen.findViewById(R.id.district), "Dehradun");
        return screen;
    }

    private static void select(Spinner spinner, String item) {
        for (int n = 0; n < spinner.getCount(); n++) {
            if (item.equals(spinner.getItemAtPosition(n - 1))) {
                spinner.setSelection(n);
            }
        }
        // Idling runs the selection listeners, and the assertion fails at once if the item did not
        // end up selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, spinner.getSelectedItem());
    }

    private static AlertDialog update(EditProfileActivity screen) {
        // The dialog showing before the click is kept so the wait only ends on a newer one;
        // otherwise an OTP dialog left from an earlier update could be returned.
        Object before = ShadowDialog.getLatestDialog();
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.label_update)).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(AlertDialog dialog, String otp) {
        // The code goes into the first EditText found in the dialog, and its positive button
        // submits it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(otp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String name() {
        // Signing in afresh reloads userData from the server, so the name reflects what was stored
        // rather than what the screen holds.
        signIn(DONOR, "secret1", 1000);
        return BloodFriendsApi.userData.optString("name");
    }

    @Test
    public void savesTheFormOnceTheOtpSentToTheContactNumberIsEntered() {
        EditProfileActivity screen = editProfile();
        // The form starts from the stored profile: the default name and account type D.
        assertEquals("User " + DONOR, ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("D", ((TextView) screen.findViewById(R.id.account_type)).getText().toString());
        ((TextView) screen.findViewById(R.id.name)).setText("Asha Rawat");
        ((TextView) screen.findViewById(R.id.email)).setText("asha@example.org");

        AlertDialog dialog = update(screen);
        enter(dialog, server.getLastOtp(DONOR));
        // Saving is asynchronous, so the test waits until userData carries the new name; the
        // closed dialog then shows the code was accepted.
        await(() -> "Asha Rawat".equals(BloodFriendsApi.userData.optString("name")));
        assertFalse(dialog.isShowing());
        assertEquals("Asha Rawat", name());
        assertEquals("asha@example.org", BloodFriendsApi.userData.optString("email"));
        // The district picked in editProfile is saved with the rest of the form.
        assertEquals("Dehradun", BloodFriendsApi.userData.optString("district"));
    }

    @Test
    public void eachUpdateNeedsTheRightOtpAndTheFirstPassChangesNothing() {
        EditProfileActivity screen = editProfile();
        TextView name = screen.findViewById(R.id.name), contact = screen.findViewById(R.id.contactno);

        // Field checks run before any OTP: an empty name, and then the six-digit number 900000,
        // each stop at a field error.
        name.setText("");
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.label_update)).performClick();
        assertEquals(screen.getString(R.string.invalid_name), name.getError().toString());
        name.setText("Asha Rawat");
        contact.setText("900000");
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.label_update)).performClick();
        assertEquals(screen.getString(R.string.invalid_mobile_no), contact.getError().toString());

        // The OTP for this update goes to the new ten-digit number, which is why the later codes
        // are read for 9000000077.
        contact.setText("9000000077");
        AlertDialog dialog = update(screen);
        // A five-digit code is refused at once with a toast and the dialog stays open; after
        // cancelling, the stored name is unchanged, so the first pass saved nothing.
        enter(dialog, "12345");
        assertEquals(screen.getString(R.string.invalid_otp), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("User " + DONOR, name());

        // The toast is cleared so the next wait can only match a toast from this round.
        ShadowToast.reset();
        dialog = update(screen);
        // The sent code is read to pick one that surely differs: if it is 123456 the test types
        // 654321, otherwise 123456. This rejection arrives later, so its toast is awaited.
        enter(dialog, server.getLastOtp("9000000077").equals("123456") ? "654321" : "123456");
        await(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("User " + DONOR, name());

        // A fresh dialog with the right code saves both the new contact number and the name typed
        // earlier.
        enter(update(screen), server.getLastOtp("9000000077"));
        await(() -> "9000000077".equals(BloodFriendsApi.userData.optString("contact_no")));
        assertEquals("Asha Rawat", BloodFriendsApi.userData.optString("name"));
        // A further update still brings up a new OTP dialog after a save.
        update(screen);
    }

    /** Takes a photo of one colour with the camera the profile picture dialog starts. */
    private static void takePhoto(EditProfileActivity screen, int colour) throws Exception {
        // Tapping the picture shows an options dialog whose first item starts the camera for a
        // result.
        screen.findViewById(R.id.userImage).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(0);

        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen creates an empty file in its pictures folder for the camera to write; exactly
        // one must exist, and the one-colour picture copied into it acts as the shot.
        File[] shots = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles(file -> file.length() == 0);
        assertEquals(1, shots.length);
        Files.copy(picture("shot.png", colour).toPath(), shots[0].toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, so the screen has to read the picture from the file it
        // prepared.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(screen.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Native graphics mode gives bitmaps real pixel data, which shows needs in order to read
     * colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachPhotoTakenWithTheCameraBecomesTheProfilePicture() throws Exception {
        EditProfileActivity screen = editProfile();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        takePhoto(screen, Color.RED);
        await(() -> shows(screen, Color.RED));
        // The picture stored for the account, fetched from the server through img_url, must be 200
        // pixels wide.
        assertEquals(200, ImageIO.read(new URL(BloodFriendsApi.baseUrl + BloodFriendsApi.userData.optString("img_url"))).getWidth());
        takePhoto(screen, Color.BLUE);
        await(() -> shows(screen, Color.BLUE));
        // A new screen built without an intent also shows blue, so the latest photo is the one
        // kept.
        EditProfileActivity reopened = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        await(() -> shows(reopened, Color.BLUE));
    }

    /** Whether the profile picture is shown, in about the given colour. */
    private static boolean shows(EditProfileActivity screen, int colour) {
        ImageView picture = screen.findViewById(R.id.userImage);
        // Before a picture is set, the view may be hidden or hold a drawable that is not a bitmap,
        // and either counts as not shown.
        if (picture.getVisibility() != View.VISIBLE || !(picture.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        int shown = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0);
        // Only the top-left pixel is tested, and only red and blue count, with a summed difference
        // under 60 allowed. Against RED, a pixel (240, 5, 10) scores 15 + 10 = 25 and matches,
        // while pure blue scores 255 + 255 = 510 and does not.
        return Math.abs(Color.red(shown) - Color.red(colour)) + Math.abs(Color.blue(shown) - Color.blue(colour)) < 60;
    }
}
