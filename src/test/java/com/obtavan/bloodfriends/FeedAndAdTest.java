/*
 * Tests the main screen's ad banner and the opening of a feed post. Posts are added to the
 * per-test server before the main screen is built. A tap on the first feed row opens the post view
 * when a Facebook profile is current, and otherwise starts Facebook's login first.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.obtavan.bloodfriends.activity.FacebookPostActivity;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.view.PoslAdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The ad banner of the main screen, and a feed post opened from it. */
public class FeedAndAdTest extends SignedInTest {

    /**
     * The current Facebook profile is static SDK state; clearing it keeps one test's profile from
     * reaching the next.
     */
    @After
    public void facebookLogout() {
        Profile.setCurrentProfile(null);
    }

    /**
     * Verifies a donor and saves its session before building, so the screen opens signed in.
     */
    private MainActivity main() {
        verifiedDonor("9000000001", "secret1", "A+");
        session("9000000001", "secret1", 1000);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits for the feed adapter, which is set only after the server has answered, before taking
     * the first row.
     */
    private static View firstPost(MainActivity main) {
        RecyclerView feed = main.findViewById(R.id.feed);
        await(() -> feed.getAdapter() != null);
        return row(feed, 0);
    }

    @Test
    public void adBannerHidesItselfWhenTheAdServerDoesNotAnswer() {
        // Only created, not yet started, so the banner can be seen to be visible before it hides.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        PoslAdView ad = main.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // After resume and visible the banner is expected to become GONE, and isVisible then
        // reports false.
        main.start().resume().visible();
        await(() -> ad.getVisibility() == View.GONE);
        assertFalse(ad.isVisible());
    }

    @Test
    public void postOpensInThePostView() {
        // addPost returns the id that the app passes on as postId; the post view loads the
        // facebook.com address followed by that id.
        String id = server.addPost("101", "Blood Friends", "added_photos", "Camp on Sunday", null, null, null);
        // A current profile lets the tap open the post directly, unlike the next test, where none
        // is set.
        Profile.setCurrentProfile(new Profile("42", "Asha", null, "Rawat", "Asha Rawat", null));
        MainActivity main = main();
        firstPost(main).performClick();

        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(id, post.getStringExtra("postId"));
        FacebookPostActivity view = Robolectric.buildActivity(FacebookPostActivity.class, post).setup().get();
        assertEquals("https://www.facebook.com/" + id, shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void postAsksForAFacebookLoginFirstAndStaysClosedWhenItIsCancelled() {
        server.addPost("101", "Blood Friends", "mobile_status_update", "Camp on Sunday", null, null, null);
        MainActivity main = main();
        firstPost(main).performClick();

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // After a cancelled Facebook login nothing else is started.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
