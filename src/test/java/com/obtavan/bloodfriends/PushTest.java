/*
 * Checks how MyFirebaseMessagingService turns incoming Firebase messages into notifications and
 * where each notification leads, and how new tokens reach the server. message builds a
 * RemoteMessage from key/value pairs in the bundle form Firebase delivers. post clears earlier
 * notifications and returns what one message posts, and opens reads the intent behind a
 * notification. The token test captures System.out, where the server's push lines appear with
 * their token, and restores it at the end.
 */
package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;
import com.obtavan.bloodfriends.activity.RequestHistory;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.fcm.MyFirebaseMessagingService;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/** Push messages become notifications; a new token goes to the server. */
public class PushTest extends SignedInTest {

    /**
     * One service instance per test, created and started through Robolectric.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    @After
    public void forgetToken() {
        // The token sits in a static field, so it is cleared after each test to keep it out of the
        // next one.
        Util.gcmToken = null;
    }

    private static List<Notification> posted() {
        // Every notification posted so far, including those from earlier messages in the same test
        // unless they were cancelled.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        // The intent saved in the notification's content PendingIntent, which is what tapping it
        // starts.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** A message as Firebase hands it over: data fields, and a notification part when given. */
    private static RemoteMessage message(String notificationTitle, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        // Arguments are read as key, value pairs, so "title", "Blood needed" becomes the field
        // title; an odd count would run past the end of the array.
        for (int n = 0; n < data.length; n += 2) {
            bundle.putString(data[n], data[n + 1]);
        }
        if (notificationTitle != null) {
            // These keys mark a notification part in the Firebase bundle form, so the message
            // carries a notification as well as data.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", notificationTitle);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void dataMessageIsPostedAndOpensTheLogin() {
        // A data-only message with no action posts exactly one notification.
        service.onMessageReceived(message(null, "title", "Blood needed", "message", "A+ near you"));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Blood needed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A+ near you", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without action or redirect fields, tapping the notification opens the login screen.
        assertEquals(LoginActivity.class.getName(), opens(notification).getComponent().getClassName());
    }

    /** The notification the message posts, or null; earlier ones are cleared first. */
    private Notification post(RemoteMessage message) {
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        service.onMessageReceived(message);
        // When several notifications are posted, only the first is returned.
        return posted().isEmpty() ? null : posted().get(0);
    }

    @Test
    public void actionRedirectImageAndNotificationPartChooseWhatIsPosted() throws Exception {
        // Action request leads to the request history.
        Notification request = post(message(null, "title", "Request", "message", "m", "action", "request"));
        assertEquals(RequestHistory.class.getName(), opens(request).getComponent().getClassName());

        // A redirect URL wins over the action: the notification opens the URL with ACTION_VIEW.
        Intent redirect = opens(post(message(null, "title", "News", "message", "m", "action", "request", "redirect", "https://news.example/1")));
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals(Uri.parse("https://news.example/1"), redirect.getData());

        // A message with a notification part posts nothing here, as Firebase shows those itself.
        assertNull(post(message("Shown by Firebase")));

        // The picture is a local file URI, so fetching it needs no network.
        String img = Uri.fromFile(picture("camp.png")).toString();
        RemoteMessage picture = message(null, "title", "Camp", "message", "Sunday", "img", img, "desc", "Town hall");
        // On the main thread the picture cannot be fetched, so the message is posted as text.
        assertEquals("Sunday", post(picture).extras.getString(Notification.EXTRA_TEXT));
        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Delivered off the main thread, the same message fetches its picture and is posted with
        // it, using the desc field as summary.
        new Thread(() -> service.onMessageReceived(picture)).start();
        await(() -> posted().size() == 1);
        Notification camp = posted().get(0);
        assertEquals("Camp", camp.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Town hall", camp.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertNotNull(camp.extras.get(Notification.EXTRA_PICTURE));
        // Having a picture does not change the target: with no action it still opens the login.
        assertEquals(LoginActivity.class.getName(), opens(camp).getComponent().getClassName());
    }

    @Test
    public void newTokenIsKeptByTheServerForTheSignedInUserOrSentAtTheNextSignUpOrSignIn() {
        // Firebase hands the token over on the first start, before anyone has signed up.
        service.onNewToken("token-0");
        // token-0, received before any account existed, reaches the server with these sign-ups, as
        // the first log check shows.
        verifiedDonor("9000000001", "secret1", "A+");
        verifiedDonor("9000000003", "secret3", "B+");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Pushes are only visible as log lines, so standard output is redirected into a buffer
        // with autoflush on.
        System.setOut(new PrintStream(log, true));
        try {
            ok(l -> BloodFriendsApi.sendRequest(context(), "A+", "9000000001", "Dev", "9000000100", null, null, l));
            assertTrue(log.toString().contains("Push to token-0: User 9000000003 needs A+ for Dev"));

            // With a session, a new token is sent at once but asynchronously, so the request is
            // repeated until a push goes to token-1.
            session("9000000001", "secret1", 1000);
            service.onNewToken("token-1");
            await(() -> {
                ok(l -> BloodFriendsApi.sendRequest(context(), "A+", "9000000001", "Asha", "9000000100", null, null, l));
                return log.toString().contains("Push to token-1: User 9000000003 needs A+ for Asha");
            });

            // Signed out, token-2 is only kept locally and the server still pushes to token-1; the
            // log is emptied first so older lines cannot match.
            SessionManager.getInstance(context()).logoutUser();
            service.onNewToken("token-2");
            log.reset();
            ok(l -> BloodFriendsApi.sendRequest(context(), "A+", "9000000001", "Ravi", "9000000100", null, null, l));
            assertTrue(log.toString().contains("Push to token-1: User 9000000003 needs A+ for Ravi"));
            assertFalse(log.toString().contains("token-2"));

            // The next sign-in, here the launcher's remembered login, brings the kept token along.
            languageChosen();
            session("9000000001", "secret1", 1000);
            awaitNext(Robolectric.buildActivity(LauncherActivity.class).setup().get());
            ok(l -> BloodFriendsApi.sendRequest(context(), "A+", "9000000001", "Mira", "9000000100", null, null, l));
            assertTrue(log.toString().contains("Push to token-2: User 9000000001 needs A+ for Mira"));
        } finally {
            // Restored in finally so a failed assertion does not leave later tests writing into
            // the buffer.
            System.setOut(out);
        }
    }
}
