package com.obtavan.bloodfriends;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import org.json.JSONArray;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Helpers of the tests of the signed-in screens: switching the signed-in user,
 * waiting for the app's client, laying out list rows, a picture to pick.
 */
public abstract class SignedInTest extends AppTest {

    /** Waits for a list call of the app's client; null on error. */
    protected static JSONArray list(Consumer<JSONArrayRequestListener> call) {
        JSONArray[] answer = new JSONArray[1];
        boolean[] done = new boolean[1];
        call.accept(new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                answer[0] = response;
                done[0] = true;
            }

            @Override
            public void onError(ANError anError) {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return answer[0];
    }

    /** The remembered session of that user, and the profile the server holds for it. */
    protected static void signIn(String contactNo, String password, int type) {
        session(contactNo, password, type);
        BloodFriendsApi.userData = null;
        ok(l -> BloodFriendsApi.refreshProfile(context(), l));
    }

    /** The view of the list's row at that position, after a layout pass. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first view of that class under root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) root).getChildCount(); n++) {
                T found = find(((ViewGroup) root).getChildAt(n), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text view under root that shows that text, or null. */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) root).getChildCount(); n++) {
                TextView found = withText(((ViewGroup) root).getChildAt(n), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small PNG in the app's cache, as a gallery would hand it over. */
    protected static File picture(String name) throws IOException {
        return picture(name, 0);
    }

    /** A small PNG of one colour in the app's cache. */
    protected static File picture(String name, int colour) throws IOException {
        File file = new File(context().getCacheDir(), name);
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int n = 0; n < 256; n++) {
            image.setRGB(n % 16, n / 16, colour);
        }
        ImageIO.write(image, "png", file);
        return file;
    }
}
