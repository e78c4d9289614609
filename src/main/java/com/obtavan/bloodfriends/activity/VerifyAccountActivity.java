/*
 * Lets a logged-in user confirm their phone number with a six-digit OTP, resend the code, switch
 * to a change-number panel, or log out. The two panels vLayout and cLayout are toggled so that
 * only one shows, and back navigation first returns from the change-number panel before leaving
 * the screen. The account line is built from the static BloodFriendsApi.userData and refreshed
 * whenever the panels switch. A successful verification opens MainActivity with the welcome flag
 * set, and a successful number change rebuilds the login session from userData and the stored
 * password.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

public class VerifyAccountActivity extends AppCompatActivity {

    TextView accountDetails;
    private View vLayout;
    private View cLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_account);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.verify_account));

        vLayout = findViewById(R.id.verifylayout);
        cLayout = findViewById(R.id.changenumberlayout);
        cLayout.setVisibility(View.GONE);

        accountDetails = findViewById(R.id.account_type);
        updateDetails();
    }

    @Override
    public void onBackPressed() {
        // Back from the change-number panel returns to the verify panel instead of closing the
        // screen; the success path in submit relies on this.
        if(cLayout.getVisibility() == View.VISIBLE) {
            cLayout.setVisibility(View.GONE);
            vLayout.setVisibility(View.VISIBLE);
            updateDetails();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    private void updateDetails() {

        if(BloodFriendsApi.userData != null) {
            // Shows the contact number followed by the account name for acc_type in brackets;
            // without userData a fixed text is shown instead.
            accountDetails.setText(BloodFriendsApi.userData.optString("contact_no") + " (" + SessionManager.getAccountName(BloodFriendsApi.userData.optInt("acc_type")) + ")" + "\n");
        } else {
            accountDetails.setText("Unknown Account");
        }
    }

    /**
     * Checks connectivity first; the OTP, untrimmed, must be exactly 6 characters before it is
     * sent.
     */
    public void verify(View view) {
        if(!Util.isInternetConnected(this)) {
            Util.showToast(this, getString(R.string.network_error));
            return;
        }

        AutoCompleteTextView otpa = findViewById(R.id.otp);
        String otp = otpa.getText().toString();

        if (otp.length() == 6) {
            BloodFriendsApi.verifyAccount(this, otp, new Listener() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(VerifyAccountActivity.this, MainActivity.class);
                    intent.putExtra("haveToShowWelcomeDialog", true);
                    startActivity(intent);
                    // finish removes this screen, so going back from MainActivity does not return
                    // to verification.
                    finish();
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }

                @Override
                public void onError(String erroMsg) {
                    showToast(erroMsg);
                }
            });
        } else {
            otpa.setError(getString(R.string.invalid_otp));
            otpa.requestFocus();
        }
    }

    /**
     * Asks the server for a new OTP; success gives no feedback, and only errors are shown.
     */
    public void resend(View view) {
        BloodFriendsApi.resendOTP(VerifyAccountActivity.this, new Listener() {
            @Override
            public void onError(String erroMsg) {
                showToast(erroMsg);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    public void changeNumber(View view) {
        cLayout.setVisibility(View.VISIBLE);
        vLayout.setVisibility(View.GONE);
        updateDetails();
    }

    private void showToast(String message) {
        Util.showToast(this, message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The resend button is disabled for 10 seconds after every start; onTick is left empty, so
        // no countdown is shown.
        findViewById(R.id.resend).setEnabled(false);

        new CountDownTimer(10000,1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                findViewById(R.id.resend).setEnabled(true);
            }
        }.start();
    }

    public void cancel(View view) {
        onBackPressed();
    }

    /**
     * The new number must be exactly 10 characters after trimming; otherwise the error toast
     * echoes the input and the field is cleared.
     */
    public void submit(View view) {
        AutoCompleteTextView newNumA = findViewById(R.id.newnumber);
        String newNum = newNumA.getText().toString().trim();

        if(newNum.length() == 10) {
            BloodFriendsApi.changeContactNumber(VerifyAccountActivity.this, newNum, new Listener() {
                @Override
                public void onSuccess() {
                    SessionManager sm = SessionManager.getInstance(VerifyAccountActivity.this);
                    // The session is recreated with the name and contact number from userData and
                    // the password already stored; onBackPressed then returns to the verify panel
                    // and refreshes the account line.
                    sm.createLoginSession(BloodFriendsApi.userData.optString("name"),
                            BloodFriendsApi.userData.optString("contact_no"),
                            sm.getPassword(), false, true);
                    onBackPressed();
                }

                @Override
                public void onError(String erroMsg) {
                    showToast(erroMsg);
                }
            });
        } else {
            showToast(getString(R.string.invalid_contact) + " " + newNum);
            newNumA.setText("");
        }
    }

    /**
     * Clears the session, restarts at LauncherActivity and finishes this screen.
     */
    public void logout(View view) {
        SessionManager.getInstance(VerifyAccountActivity.this).logoutUser();
        startActivity(new Intent(VerifyAccountActivity.this, LauncherActivity.class));
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
}
