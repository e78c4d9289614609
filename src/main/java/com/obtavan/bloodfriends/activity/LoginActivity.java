/*
 * Shows a login form for one account role and signs the user in through BloodFriendsApi.login,
 * sending a role code (Donar 1000, Hospital 2000, BloodBank 3000, Admin 4000, Activist 5000) taken
 * from the "loginType" extra or, when that is absent, from the stored session. onCreate wires the
 * views and listeners. onStart loads the session, sets the role code and title, and asks Play for
 * an immediate update. When no update flow starts, checkForLogin re-logs in with saved credentials
 * or sends the user back. After a successful login, the "is_verified" and "acc_type" fields of
 * BloodFriendsApi.userData choose the next screen.
 */
package com.obtavan.bloodfriends.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A login screen that offers login via contact number and password.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    /**
     * Request code for the Play services error dialog; onActivityResult here only forwards results
     * to the Facebook helper.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUESST = 9000;
    /**
     * Request code for the immediate in-app update flow started in checkForUpdates.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 2211;
    /**
     * Read from the "plasma" extra and passed on to donor registration only.
     */
    private boolean isPlasma;
    // UI references.
    private AutoCompleteTextView mContactView;
    private EditText mPasswordView;
    /**
     * Role name from the "loginType" extra, possibly null; validateLoginType may fill it from the
     * session, and onStart, setLoginType and the signup button branch on it.
     */
    private String loginType;
    /**
     * Assigned in onStart, so onBackPressed, checkForLogin and the login callbacks rely on onStart
     * having run first.
     */
    private SessionManager session;
    private LoginButton loginButton;
    private TextView title;
    private CheckBox rememberMe;
    /**
     * Role code sent with a manual login; set in onStart, and it stays 0 when loginType is null or
     * unrecognised.
     */
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Without a saved language choice the language picker is started and this activity
        // finishes, but the rest of onCreate still runs because finish() does not return early.
        if (getSharedPreferences("lang", MODE_PRIVATE).getBoolean("langselected", false)) {
            Util.changeLanguageSettings(this, new Locale(getSharedPreferences("lang", Activity.MODE_PRIVATE).getString("lang", "en")));
        } else {
            startActivity(new Intent(this, LanguageSelectionActivity.class));
            finish();
        }

        isPlasma = getIntent().getBooleanExtra("plasma", false);

        loginType = getIntent().getStringExtra("loginType");

        // Set up the login form.
        mContactView = findViewById(R.id.email);
        // Tapping a field clears its validation error so that a stale message does not linger
        // while the user edits.
        mContactView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mContactView.setError(null);
            }
        });

        title = findViewById(R.id.title);
        rememberMe = findViewById(R.id.remember);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mPasswordView.setError(null);
            }
        });
        mPasswordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                                                  KeyEvent keyEvent) {
                        mPasswordView.setError(null);
                        // IME_NULL covers the hardware Enter key, so pressing Enter in the
                        // password field submits like the sign-in button.
                        if (id == R.integer.login || id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });
        ((TextView) findViewById(R.id.appVersion))
                .setText(getString(R.string.app_version) + " "
                        + Util.getVersion(LoginActivity.this));

        Button mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.signup).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null loginType sends the user back to the launcher; an unrecognised value
                // starts nothing, yet the activity still finishes below.
                if (loginType != null) {
                    if (loginType.equals("Donar")) {
                        Intent intent = new Intent(LoginActivity.this,
                                DonorRegistrationActivity.class);
                        intent.putExtra("plasma", isPlasma);
                        startActivity(intent);
                    } else if (loginType.equals("Hospital")) {
                        Intent intent = new Intent(LoginActivity.this,
                                HospitalRegistrationActivity.class);
                        startActivity(intent);
                    } else if (loginType.equals("BloodBank")) {
                        Intent intent = new Intent(LoginActivity.this,
                                BloodBankRegistrationActivity.class);
                        startActivity(intent);
                    } else if (loginType.equals("Activist")) {
                        Intent intent = new Intent(LoginActivity.this,
                                ActivistRegistrationActivity.class);
                        startActivity(intent);
                    }
                } else {
                    startActivity(new Intent(LoginActivity.this,
                            LauncherActivity.class));
                }
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        loginButton = findViewById(R.id.login_button);
        // The Facebook button asks only for the email permission; its result is handled by the
        // Facebook helper registered on the next line.
        loginButton.setReadPermissions(Arrays.asList("email"));
        Facebook.getInstance(this).registerCallback(loginButton);

        findViewById(R.id.help).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialHelp(arg0);
            }
        });

        // The boolean result is ignored; an unresolvable error has already finished the activity
        // inside checkPlayServices.
        checkPlayServices();
    }

    /**
     * Returns true when Play services are usable; otherwise it shows the resolution dialog for
     * fixable errors, or logs and finishes for unfixable ones, and returns false.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUESST)
                        .show();
            } else {
                Log.i("LoginActivity", getString(R.string.not_supported));
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid id, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Store values at the time of the login attempt.
        String contactNo = mContactView.getText().toString();
        // Final so the anonymous listener can store the typed password in the session on success.
        final String password = mPasswordView.getText().toString();
        // Check if the user entered a contact number.
        if (TextUtils.isEmpty(contactNo)) {
            mContactView.setError(getString(R.string.error_field_required));
            mContactView.requestFocus();
            return;
        } else if (contactNo.length() == 0 || contactNo.contains(" ")) {
            mContactView.setError(getString(R.string.invalid_username));
            mContactView.requestFocus();
            return;
        }

        // Check if the user entered password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            mPasswordView.requestFocus();
            return;
        }

        // The network is checked before the request, so offline users get a toast and no callback
        // fires.
        if (!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
            return;
        }

        // type comes from onStart; with a null or unknown loginType the code sent is 0.
        BloodFriendsApi.login(this, contactNo, password, type, new LoginListener() {
            @Override
            public void onSuccess() {
                // userData is filled by the API on success; if it is still null, the screen just
                // closes without navigating.
                if (BloodFriendsApi.userData != null) { // data available
                    session.createLoginSession(
                            BloodFriendsApi.userData.optString("name"),
                            BloodFriendsApi.userData.optString("contact_no"),
                            password, false, rememberMe.isChecked());
                    // Stores the role code in the session; checkForLogin reads it back via
                    // getAccountType for the next automatic login.
                    setLoginType();

                    Intent intent = null;
                    // Verified accounts go to RequestHistory when the "action" extra is "request",
                    // otherwise to MainActivity. Unverified donors (acc_type 1000) go to
                    // VerifyAccountActivity; every other unverified role gets a
                    // waiting-for-approval screen.
                    if (BloodFriendsApi.userData.optInt("is_verified") == 1) { // is verified
                        if (getIntent().hasExtra("action")
                                && getIntent().getStringExtra("action").equals("request")) {
                            intent = new Intent(LoginActivity.this,
                                    RequestHistory.class);
                        } else {
                            intent = new Intent(LoginActivity.this,
                                    MainActivity.class);// main activity
                        }
                    } else { // not verified yet
                        if (BloodFriendsApi.userData.optInt("acc_type") == 1000) {
                            intent = new Intent(LoginActivity.this,
                                    VerifyAccountActivity.class); // verify account for donors
                        } else {
                            intent = new Intent(LoginActivity.this,
                                    AfterRegistrationActivity.class);
                            intent.putExtra("title", getString(R.string.keep_calm));
                            intent.putExtra("msg", getString(R.string.approval_msg));
                        }
                    }

                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    finish();
                }
            }

            @Override
            public void onError(String msg) {
                // A server message is shown as a toast; a null or empty message is treated as a
                // wrong password and marks the password field.
                if (msg != null && msg.length() > 0) {
                    Util.showToast(LoginActivity.this, msg);
                } else {
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Returns true for any text containing "@", e.g. "a@b"; no other check is made.
     */
    private boolean isEmailValid(String email) {
        boolean validContanct = false;
        if (email.contains("@")) {
            validContanct = true;
        }
        return validContanct;
    }

    /**
     * Requires exactly 10 characters that also match Patterns.PHONE: "9876543210" passes, while
     * "+919876543210" fails on length.
     */
    private boolean isValidMobile(String phone) {
        boolean check = false;
        if (phone.length() != 10) {
            check = false;
        } else {
            if (Patterns.PHONE.matcher(phone).matches()) {
                check = true;
            } else {
                check = false;
            }
        }
        return check;
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Columns of the contacts e-mail projection.
     */
    private interface ProfileQuery {
        /**
         * Column names for a contacts email query; ADDRESS and IS_PRIMARY below are their
         * positions in this array.
         */
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
        int IS_PRIMARY = 1;
    }

    /**
     * Use an AsyncTask to fetch the users contacts so that they are presented in the auto complete text view.
     */
    class SetupEmailAutoCompleteTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * Runs off the UI thread and reads the DATA column of every email row from the contacts
         * provider, which requires the READ_CONTACTS permission; the cursor is closed once all
         * rows are copied.
         */
        @Override
        protected List<String> doInBackground(Void... none) {
            ArrayList<String> emailAddressCollection = new ArrayList<String>();

            // Get all emails from the user's contacts and copy them to a list.
            ContentResolver cr = getContentResolver();
            Cursor emailCur = cr.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    null, null, null);
            while (emailCur.moveToNext()) {
                String email = emailCur
                        .getString(emailCur
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                emailAddressCollection.add(email);
            }
            emailCur.close();

            return emailAddressCollection;
        }

        /**
         * Runs on the UI thread, where the adapter can be attached to the view.
         */
        @Override
        protected void onPostExecute(List<String> emailAddressCollection) {
            addEmailsToAutoComplete(emailAddressCollection);
        }
    }

    /**
     * The dropdown shows the given addresses in the contact field, each on one line.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        // Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this,
                android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        mContactView.setAdapter(adapter);
    }

    /**
     * Maps loginType to the stored account code: Donar 1000, Hospital 2000, BloodBank 3000,
     * Admin 4000, Activist 5000. Any other value, or none, stores 0.
     */
    private void setLoginType() {
        // Putting the constant first makes a null loginType fall through to the 0 branch instead
        // of throwing.
        if ("Donar".equals(loginType)) {
            session.setAccountType(1000);
        } else if ("BloodBank".equals(loginType)) {
            session.setAccountType(3000);
        } else if ("Hospital".equals(loginType)) {
            session.setAccountType(2000);
        } else if ("Admin".equals(loginType)) {
            session.setAccountType(4000);
        } else if ("Activist".equals(loginType)) {
            session.setAccountType(5000);
        } else {
            session.setAccountType(0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On every focus gain, navigation is hidden again in sticky immersive mode, restoring
        // fullscreen after dialogs or the keyboard take focus.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The immersive sticky flag needs API level 19 (KitKat) or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Points the shared Facebook helper at this instance each time the activity becomes
        // visible.
        Facebook.getInstance(this).changeActivity(LoginActivity.this);

        session = SessionManager.getInstance(this);
        // Must run before the role mapping below, so that a user returning without an extra still
        // gets the saved role's title and code.
        validateLoginType(session);

        findViewById(R.id.form).setVisibility(View.GONE);
        if (loginType != null) {
            if (loginType.equals("Donar")) {
                type = 1000;
                title.setText(getString(R.string.donor) + " "
                        + getString(R.string.login));
            } else if (loginType.equals("Hospital")) {
                type = 2000;
                title.setText(getString(R.string.hospital) + " "
                        + getString(R.string.login));
            } else if (loginType.equals("BloodBank")) {
                type = 3000;
                title.setText(getString(R.string.bbank) + " "
                        + getString(R.string.login));
            } else if (loginType.equals("Admin")) {
                type = 4000;
                // The Admin title uses a literal prefix rather than a string resource.
                title.setText("Admin " + getString(R.string.login));
            } else if (loginType.equals("Activist")) {
                type = 5000;
                title.setText(getString(R.string.activist) + " "
                        + getString(R.string.login));
            }
        }

        // The form is shown and the splash hidden whatever loginType turned out to be.
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.splash).setVisibility(View.GONE);

        // Runs last because its callbacks call checkForLogin, which needs session and loginType
        // set above.
        checkForUpdates();
    }

    private void checkForUpdates() {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);

        // Asynchronous. An available update that allows the immediate type starts the blocking
        // update flow; if that flow starts, checkForLogin is not called from here. Any other
        // outcome, including a failed query, falls back to checkForLogin.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability()
                                == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            try {
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, LoginActivity.this, APP_UPDATE_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                checkForLogin();
                            }
                        } else if (appUpdateInfo.updateAvailability()
                                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            try {
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, LoginActivity.this, APP_UPDATE_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                                checkForLogin();
                            }
                        } else {
                            checkForLogin();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                checkForLogin();
            }
        });
    }

    private void checkForLogin() {
        // A session flagged as logged in with a stored id and password triggers a silent re-login
        // using the stored role code; the fields are filled first so the user can see which
        // account is in use.
        if (session.isLoggedIn() && session.getId() != null
                && session.getPassword() != null) {
            mContactView.setText(session.getId());
            mPasswordView.setText(session.getPassword());
            if (Util.isInternetConnected(this)) {
                BloodFriendsApi.login(this, session.getId(),
                        session.getPassword(), session.getAccountType(), new LoginListener() {

                            @Override
                            public void onSuccess() {
                                // Navigation runs on the UI thread whichever thread the API uses
                                // for this callback; the activity finishes after the next screen
                                // starts.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onLoggedIn();
                                        finish();
                                    }
                                });
                            }

                            @Override
                            public void onError(String msg) {
                                Util.showToast(LoginActivity.this, msg);
                            }

                            @Override
                            public void onCancelled() {
                                Util.showToast(LoginActivity.this, "Login canceled.");
                            }
                        });
            } else {
                Util.showToast(this, getString(R.string.network_error));
            }
        } else if (Facebook.getInstance().isLoggedIn()) {
            session.logoutUser();
            Facebook.getInstance().logout();
            onBackPressed();
        } else if (loginType == null) {
            onBackPressed();
        }
    }

    private void validateLoginType(SessionManager session) {
        // Only fills loginType when it is null and a session exists; an account code outside
        // 1000–5000 leaves it null.
        if (loginType == null && session.isLoggedIn()) {
            switch (session.getAccountType()) {
                case 1000:
                    loginType = "Donar";
                    break;
                case 2000:
                    loginType = "Hospital";
                    break;
                case 3000:
                    loginType = "BloodBank";
                    break;
                case 4000:
                    loginType = "Admin";
                    break;
                case 5000:
                    loginType = "Activist";
                    break;
            }
        }
    }

    private void onLoggedIn() {
        // optInt defaults to 0, so a missing "is_verified" counts as unverified. The routing
        // matches manual login, but the caller does the finish().
        if (BloodFriendsApi.userData.optInt("is_verified", 0) == 1) {
            Intent intent;
            if (getIntent().hasExtra("action")
                    && getIntent().getStringExtra("action").equals("request")) {
                intent = new Intent(LoginActivity.this,
                        RequestHistory.class);
            } else {
                intent = new Intent(LoginActivity.this,
                        MainActivity.class);// main activity
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent();

            if (BloodFriendsApi.userData.optInt("acc_type") == 1000) {
                intent.setClass(LoginActivity.this,
                        VerifyAccountActivity.class); // verify account for donors
            } else {
                intent.setClass(LoginActivity.this,
                        AfterRegistrationActivity.class);
                intent.putExtra("title",
                        getString(R.string.keep_calm));
                intent.putExtra("msg",
                        getString(R.string.approval_msg));
            }

            startActivity(intent);
        }
    }

    /**
     * Without CALL_PHONE, permission is requested, and onRequestPermissionsResult calls this again
     * once granted. With it, the help number is called directly when the device has telephony and
     * a network operator; otherwise a toast explains why.
     */
    public void dialHelp(View v) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(LoginActivity.this,
                    new String[]{android.Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PHONE);
        } else if (hasTelephony() && isMobileAvailable()) {
            try {
                // ACTION_CALL places the call without showing the dialler, which is why the
                // CALL_PHONE check comes first; any failure to start it is only printed.
                Intent i = new Intent(Intent.ACTION_CALL);
                i.setData(Uri.parse("tel:" + getString(R.string.helpno)));
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (hasTelephony() && !isMobileAvailable()) {
            Util.showToast(this, getString(R.string.no_working_sim_found));
        } else if (!hasTelephony()) {
            Util.showToast(this, getString(R.string.feature_not_available));
        } else {
            Util.showToast(this, getString(R.string.unknow_error));
        }
    }

    /**
     * False on devices without telephony hardware, such as Wi-Fi-only tablets.
     */
    private boolean hasTelephony() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isMobileAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A non-empty network operator code is taken as a working SIM; airplane mode or no SIM
        // gives an empty string and so false.
        if (telephonyManager.getNetworkOperator() != null && !telephonyManager.getNetworkOperator().equals("")) {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, so the Facebook helper can finish a login started from the
        // Facebook button.
        Facebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code matched in onRequestPermissionsResult for the call-help permission.
     */
    private static final int REQUEST_CALL_PHONE = 33333;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialHelp(null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always logs out and returns to the launcher, so leaving this screen never keeps a
        // half-started session.
        session.logoutUser();
        startActivity(new Intent(LoginActivity.this, LauncherActivity.class));
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    public void forgotPassword(View view) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // The role is passed on so the reset screen applies to the same account type.
        intent.putExtra("loginType", loginType);
        startActivity(intent);
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }
}
