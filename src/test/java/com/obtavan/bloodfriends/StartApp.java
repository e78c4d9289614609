/*
 * Launches the app for viewing rather than checking. It starts BloodFriendsServer on the port from
 * the "port" system property, 8080 by default, and points the client at it over loopback. It then
 * builds LauncherActivity and saves a picture of its window. If the launcher started another
 * activity, that one is built from the recorded Intent and saved too; only this one next screen is
 * followed. Native graphics mode is what lets drawing produce real pixels in the bitmap.
 */
package com.obtavan.bloodfriends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.server.BloodFriendsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app (README): the stand-in server on a loopback port, then LauncherActivity under
 * Robolectric, its host here. The host's part: launch, follow what the activity starts, and save a
 * PNG of each window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BloodFriendsServer server = new BloodFriendsServer(Integer.getInteger("port", 8080));
        server.start();
        // Set before the launcher is built, so any call made during its setup reaches this server.
        BloodFriendsApi.baseUrl = "http://127.0.0.1:" + server.getPort() + "/";
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        save(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The class is loaded by name from the Intent's component, and asSubclass throws
            // ClassCastException if it is not an Activity.
            save(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
        }
        server.stop();
    }

    /**
     * Lays the whole window out at exactly 480 by 800 and draws it into a bitmap of the same size.
     * The file is target/ plus the activity's simple name plus .png, overwriting any earlier one,
     * and FileOutputStream fails if target/ does not exist.
     */
    private static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
