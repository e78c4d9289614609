package com.obtavan.bloodfriends;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.server.BloodFriendsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: a fresh stand-in server on a free loopback port for each test, with
 * BloodFriendsApi pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BloodFriendsServer server;

    @Before
    public void startServer() throws Exception {
        server = new BloodFriendsServer(0);
        server.start();
        BloodFriendsApi.baseUrl = "http://127.0.0.1:" + server.getPort() + "/";
        BloodFriendsApi.userData = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the server answers on another thread. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The language is chosen, as after the first start. */
    protected static void languageChosen() {
        context().getSharedPreferences("lang", Context.MODE_PRIVATE).edit()
                .putBoolean("langselected", true).putString("lang", "en").commit();
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent awaitNext(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
