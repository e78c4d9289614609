package com.obtavan.bloodfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.obtavan.bloodfriends.activity.LanguageSelectionActivity;
import com.obtavan.bloodfriends.activity.LauncherActivity;
import com.obtavan.bloodfriends.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LanguageTest extends AppTest {

    @Test
    public void firstStartChoosesTheLanguageThenLogsIn() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LanguageSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        LanguageSelectionActivity selection = Robolectric.buildActivity(LanguageSelectionActivity.class, next).setup().get();
        selection.findViewById(R.id.submit).performClick();

        assertTrue(context().getSharedPreferences("lang", Context.MODE_PRIVATE).getBoolean("langselected", false));
        assertEquals("en", context().getSharedPreferences("lang", Context.MODE_PRIVATE).getString("lang", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
    }
}
