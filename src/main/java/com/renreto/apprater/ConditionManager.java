package com.renreto.apprater;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Decides when the rating prompt may show, from the first launch time, the number of launches
 * recorded so far and the opt-out, all kept in SharedPreferences.
 */
public class ConditionManager {
    private static final String PREF_NAME = "apprater";
    private static final String KEY_FIRST_LAUNCH = "firstLaunch";
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    private static final String KEY_DONT_SHOW_AGAIN = "dontShowAgain";

    private SharedPreferences preferences;

    public ConditionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True when the user has not opted out, at least daysToWait days plus timeToWait in timeUnit
     * have passed since the first recorded launch (none recorded counts as now), and the launches
     * recorded before this one reach timesToLaunch and fall on the interval after it: with 5 and
     * 2, launch counts 5, 7, 9, ... With (0, unit, 0, 0, 1) only the opt-out decides.
     */
    public boolean conditionsFulfilled(int daysToWait, TimeUnit timeUnit, long timeToWait, int timesToLaunch, int timesToLaunchInterval) {
        if (preferences.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long waited = now - preferences.getLong(KEY_FIRST_LAUNCH, now);
        if (waited < TimeUnit.DAYS.toMillis(daysToWait) + timeUnit.toMillis(timeToWait)) {
            return false;
        }
        int launches = preferences.getInt(KEY_LAUNCH_COUNT, 0);
        return launches >= timesToLaunch && (launches - timesToLaunch) % timesToLaunchInterval == 0;
    }

    /**
     * Records the launch just checked: counts it and keeps the time of the first one.
     */
    public void refreshConditions() {
        SharedPreferences.Editor editor = preferences.edit()
                .putInt(KEY_LAUNCH_COUNT, preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        if (!preferences.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.commit();
    }

    public void dontShowDialogAgain() {
        preferences.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).commit();
    }
}
