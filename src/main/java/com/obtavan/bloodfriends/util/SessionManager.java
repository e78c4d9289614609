package com.obtavan.bloodfriends.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login session, kept in SharedPreferences: who is logged in, the account type and, only when
 * "remember me" was ticked, the password that the launcher and login screens log in with again.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_NAME = "name";
    private static final String KEY_ID = "id";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_NEW_USER = "newUser";
    private static final String KEY_ACCOUNT_TYPE = "accountType";

    private SharedPreferences preferences;

    private SessionManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SessionManager getInstance(Context context) {
        return new SessionManager(context);
    }

    /**
     * Made at login, Facebook login, a changed contact number, for the guest and, with newUser
     * true, when a sign-up is accepted. The password is kept only with rememberMe, so only then
     * is getPassword non-null.
     */
    public void createLoginSession(String name, String id, String password, boolean newUser, boolean rememberMe) {
        SharedPreferences.Editor editor = preferences.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_NAME, name)
                .putString(KEY_ID, id)
                .putBoolean(KEY_NEW_USER, newUser);
        if (rememberMe) {
            editor.putString(KEY_PASSWORD, password);
        } else {
            editor.remove(KEY_PASSWORD);
        }
        // commit, as callers read the session right after writing it.
        editor.commit();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getId() {
        return preferences.getString(KEY_ID, null);
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, null);
    }

    public void setAccountType(int accountType) {
        preferences.edit().putInt(KEY_ACCOUNT_TYPE, accountType).commit();
    }

    /**
     * 0 for the guest and when no session exists.
     */
    public int getAccountType() {
        return preferences.getInt(KEY_ACCOUNT_TYPE, 0);
    }

    public void logoutUser() {
        preferences.edit().clear().commit();
    }

    public static String getAccountName(int accountType) {
        switch (accountType) {
            case 1000:
                return "Donor";
            case 2000:
                return "Hospital";
            case 3000:
                return "Blood Bank";
            case 4000:
                return "Admin";
            case 5000:
                return "Activist";
            default:
                return "";
        }
    }
}
