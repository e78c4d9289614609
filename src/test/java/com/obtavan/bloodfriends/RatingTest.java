/*
 * Checks the app-rating prompt that MainActivity may show when it starts. launch writes the launch
 * count and first-launch time kept in the apprater preferences, starts a fresh MainActivity and
 * returns the star dialog if one is showing. rate sets the stars and presses the button that
 * submits them. The tests cover when the prompt appears, what a high or a low rating starts, and
 * that rating or the positive button stops later prompts.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtavan.bloodfriends.activity.MainActivity;
import com.renreto.apprater.CustomStarDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The rating prompt of the main screen, when it shows and where a rating leads. */
public class RatingTest extends SignedInTest {

    /**
     * The latest MainActivity from launch, used to read what the prompt started.
     */
    private MainActivity main;

    /** Starts the main screen after that many recorded launches, the first that many days ago. */
    private CustomStarDialog launch(int launches, int days) {
        // commit writes synchronously, so MainActivity sees these values when it starts;
        // firstLaunch is set that many days back, so 4 days gives now minus 345,600,000 ms.
        context().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putInt("launchCount", launches)
                .putLong("firstLaunch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit();
        // Shown dialogs are cleared so only dialogs from this start are searched.
        ShadowDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomStarDialog && dialog.isShowing()) {
                return (CustomStarDialog) dialog;
            }
        }
        return null;
    }

    private static void rate(CustomStarDialog stars, float rating) {
        ((RatingBar) stars.findViewById(R.id.ratingBar)).setRating(rating);
        // The view with id negative is the one that submits the chosen rating.
        stars.findViewById(R.id.negative).performClick();
    }

    @Test
    public void promptOnTheFifthLaunchAfterThreeDaysAndAHighRatingOpensTheStore() {
        CustomStarDialog stars = launch(5, 4);
        assertEquals(main.getString(R.string.star_title), ((TextView) stars.findViewById(R.id.title)).getText().toString());
        // Four stars close the dialog and open the app's store page.
        rate(stars, 4);
        assertFalse(stars.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obtavan.bloodfriends", store.getDataString());
        // Once rated, the seventh launch, which would otherwise prompt, shows nothing.
        assertNull(launch(7, 4));
    }

    @Test
    public void promptWaitsForThreeDaysAndEveryOtherLaunchFromTheFifthUntilNever() {
        assertNull(launch(0, 0));
        // A stored count of 0 becomes 1, so each start records itself.
        assertEquals(1, context().getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("launchCount", 0));
        // Four launches are too few, two days are too early, and six is off the every-other-launch
        // step. The seventh launch prompts and its neutral button defers; the ninth prompts again,
        // and after its positive button the eleventh shows nothing.
        assertNull(launch(4, 4));
        assertNull(launch(5, 2));
        assertNull(launch(6, 4));
        launch(7, 4).findViewById(R.id.neutral).performClick();
        launch(9, 4).findViewById(R.id.positive).performClick();
        assertNull(launch(11, 4));
    }

    @Test
    public void lowRatingAsksForFeedbackByMail() {
        CustomStarDialog stars = launch(5, 4);
        rate(stars, 0);
        // Zero stars are refused with a toast and the dialog stays open.
        assertEquals("Please rate first.", ShadowToast.getTextOfLatestToast());
        assertTrue(stars.isShowing());

        rate(stars, 2);
        // Two stars open a second dialog asking how to improve, whose negative button offers mail.
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.star_title_improve_app), ((TextView) feedback.findViewById(R.id.title)).getText().toString());
        TextView mail = feedback.findViewById(R.id.negative);
        assertEquals(main.getString(R.string.star_mail_improve_app), mail.getText().toString());
        mail.performClick();

        // Mail goes through a chooser wrapping an ACTION_SEND addressed to the feedback address,
        // and the low rating also ends later prompts.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{main.getString(R.string.feedback_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(launch(7, 4));
    }
}
