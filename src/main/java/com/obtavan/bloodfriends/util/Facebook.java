/*
 * Wraps Facebook login and turns a successful login into either an app session or a registration
 * screen. Results arrive through the CallbackManager created by onCreate or registerCallback, so
 * the activity must forward onActivityResult here. onSuccess then either calls a LoginListener
 * passed to login, or requests the Graph "me" profile and calls BloodFriendsApi.loginWithFacebook
 * with its id. A known account creates a session and opens MainActivity or VerifyAccountActivity;
 * a backend error opens DonorRegistrationActivity prefilled with profile fields. All UI work uses
 * currentActivity, which changeActivity must set first.
 */
package com.obtavan.bloodfriends.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.activity.DonorRegistrationActivity;
import com.obtavan.bloodfriends.activity.LoginListener;
import com.obtavan.bloodfriends.activity.MainActivity;
import com.obtavan.bloodfriends.activity.VerifyAccountActivity;
import com.obtavan.bloodfriends.api.BloodFriendsApi;

import java.util.Arrays;

import org.json.JSONObject;

public class Facebook implements FacebookCallback<LoginResult> {
    /**
     * Activity used for toasts, dialogs and navigation in every callback. It stays null until
     * changeActivity is called.
     */
    private Activity currentActivity;

    /**
     * Shared instance created by getInstance(Context). The no-argument getInstance returns null
     * until then.
     */
    private static Facebook instance;
    private CallbackManager callbackManager;
    /**
     * One-shot listener: set by login(Activity, LoginListener) and cleared at the end of every
     * onSuccess.
     */
    private LoginListener loginListener;

    public Facebook(@NonNull Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    public static Facebook getInstance(Context context) {
        if (instance == null)
            instance = new Facebook(context);
        return instance;
    }

    public void onCreate() {
        // onCreate and registerCallback each create a new CallbackManager, so only the most
        // recently created one receives results in onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    public boolean isLoggedIn() {
        // Login state is judged by whether a current Profile exists, not by an access token.
        return Profile.getCurrentProfile() != null;
    }

    public void login(Activity activity) {
        // Does nothing if already logged in. In that case no callback fires, and a listener set by
        // login(Activity, LoginListener) stays pending.
        if (!isLoggedIn()) {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
        }
    }

    public void logout() {
        if (isLoggedIn()) {
            LoginManager.getInstance().logOut();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false until onCreate or registerCallback has created a callback manager.
        if (callbackManager != null)
            return callbackManager.onActivityResult(requestCode, resultCode, data);
        return false;
    }

    public void registerCallback(LoginButton button) {
        callbackManager = CallbackManager.Factory.create();
        button.registerCallback(callbackManager, this);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Get User's Profile Data

        if (loginListener == null) {
            // If any permission was refused in this login, for example email, the session is
            // logged out and a toast is shown instead of requesting the profile.
            if (loginResult.getRecentlyDeniedPermissions().size() == 0) {
                requestUserProfile(loginResult.getAccessToken());
            } else {
                logout();
                Toast.makeText(currentActivity, "Unable to login due to limmeted permission", Toast.LENGTH_SHORT).show();
            }
        } else {
            // With a listener, the profile request is skipped entirely. The listener is cleared
            // afterwards either way, so it fires at most once.
            loginListener.onSuccess();
        }
        loginListener = null;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
        System.out.println(error);
        // Errors are shown to the user as a toast on currentActivity.
        Toast.makeText(currentActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }


    public void requestUserProfile(AccessToken token) {

        // A non-cancelable progress dialog stays up until the Graph response arrives. It is
        // dismissed on both the null-response path and the normal path.
        final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject object, GraphResponse response) {
                Log.i("LoginActivity", response.toString());

                final JSONObject jsonObject = response.getJSONObject();
                // A null JSON body, for example from a failed request, ends the flow here with a
                // toast.
                if (jsonObject == null) {
                    progressDialog.dismiss();
                    Toast.makeText(currentActivity, "unable to login. please try again later!", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String email = jsonObject.optString("email");
                final String name = jsonObject.optString("name");
                progressDialog.dismiss();


                // The Facebook id is sent to the backend. onSuccess builds a session from
                // BloodFriendsApi.userData, while any onError is handled as a new user and opens
                // registration.
                BloodFriendsApi.loginWithFacebook(currentActivity, jsonObject.optString("id"), "renreto", new LoginListener() {
                    @Override
                    public void onSuccess() {

                        if (BloodFriendsApi.userData != null) {
                            SessionManager.getInstance(currentActivity).createLoginSession(BloodFriendsApi.userData.optString("name"), BloodFriendsApi.userData.optString("contact_no"), "renreto", false, true);

                            SessionManager.getInstance(currentActivity).setAccountType(1000);

                            Intent intent;

                            // An is_verified value of 1 goes to MainActivity. Any other value goes
                            // to verification, including a missing field, for which optInt gives
                            // 0.
                            if (BloodFriendsApi.userData.optInt("is_verified") == 1) {
                                intent = new Intent(currentActivity, MainActivity.class);

                            } else {
                                intent = new Intent(currentActivity, VerifyAccountActivity.class);
                            }
                            // When currentActivity is already MainActivity, no new screen starts,
                            // so creating the session is the only effect.
                            if (!(currentActivity instanceof MainActivity)) {
                                currentActivity.startActivity(intent);
                                currentActivity.finish();
                                currentActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                            }
                        } else {
                            Toast.makeText(currentActivity, "unable to login. please try again later!", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String message) {

                        // runOnUiThread keeps the navigation on the UI thread, whichever thread
                        // reports the error.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(currentActivity, DonorRegistrationActivity.class);
                                intent.putExtra("isfacebooklogin", true);
                                intent.putExtra("fbId", jsonObject.optString("id"));
                                intent.putExtra("email", email);
                                intent.putExtra("name", name);
                                intent.putExtra("gender", jsonObject.optString("gender"));
                                // birthday is added only when the profile contains it. The other
                                // extras are always added; optString yields an empty string for a
                                // missing key.
                                if (jsonObject.has("birthday"))
                                    intent.putExtra("birthday", jsonObject.optString("birthday"));
                                currentActivity.startActivity(intent);
                                currentActivity.finish();
                                currentActivity.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {

                    }
                });

            }
        });

        // Request Graph API
        Bundle parameters = new Bundle();
        // These fields determine what jsonObject can contain in the callbacks above.
        parameters.putString("fields", "id,name, email,gender, birthday, location");
        request.setParameters(parameters);
        // executeAsync returns at once; all further work happens in onCompleted.
        request.executeAsync();
    }


    private boolean isValidMobile(String phone) {
        return phone.length() == 10 && Patterns.PHONE.matcher(phone).matches();
    }

    public void changeActivity(Activity activity) {
        // Must be called with the visible activity before login results or profile callbacks
        // arrive, since every toast and navigation uses it.
        currentActivity = activity;
    }

    /**
     * Returns null if getInstance(Context) has never been called.
     */
    public static Facebook getInstance() {
        return instance;
    }

    public static AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public void login(Activity activity, LoginListener loginListener) {
        // The listener is stored before logging in so that onSuccess sees it.
        this.loginListener = loginListener;
        login(activity);
    }
}
