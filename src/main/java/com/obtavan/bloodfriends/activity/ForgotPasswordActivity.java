/*
 * Resets a forgotten password in two steps on one screen. The first form sends only the contact
 * number to BloodFriendsApi.forgetPassword, and on success the screen switches to a second form.
 * The second form sends the new password and the received OTP through the same call, and on
 * success the screen closes. The isForm1 flag is shared by onSubmit and its callbacks and decides
 * which step a reply completes. The account kind comes from the "loginType" intent extra and is
 * turned into a numeric code sent with each request, including OTP resends.
 */
package com.obtavan.bloodfriends.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.Util;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Account-kind code sent to the server: Donar 1000, Hospital 2000, BloodBank 3000, Activist
     * 5000. It stays 0 for any other non-null loginType.
     */
    int type;
    private AutoCompleteTextView contactNo, password, repassword, otp;
    private String loginType;
    private LinearLayout form1, form2;

    /**
     * True while the contact-number step is shown; it becomes false only after the first request
     * succeeds.
     */
    private boolean isForm1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        contactNo = findViewById(R.id.contactno);
        password = findViewById(R.id.password);
        repassword = findViewById(R.id.repassword);
        otp = findViewById(R.id.otp);

        loginType = getIntent().getStringExtra("loginType");
        isForm1 = true;
        form1 = findViewById(R.id.form1);
        form2 = findViewById(R.id.form2);

        // Starts on the first step, with only the contact-number form visible.
        form1.setVisibility(View.VISIBLE);
        form2.setVisibility(View.GONE);

        // The strings compare case-sensitively, so "donar" matches no branch and leaves type at 0.
        if (loginType != null) {
            if (loginType.equals("Donar")) {
                type = 1000;
            } else if (loginType.equals("Hospital")) {
                type = 2000;
            } else if (loginType.equals("BloodBank")) {
                type = 3000;
            } else if (loginType.equals("Activist")) {
                type = 5000;
            }
        } else {
            Toast.makeText(this, "Inalid login type", Toast.LENGTH_SHORT).show();
            Log.d("FORGOTPASSWORD ACTIVITY", "Inalid login type");
            // Without a login type the screen has nothing to reset, so it closes right after the
            // toast.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    public void onSubmit(View view) {
        if(loginType == null)
            onBackPressed();
        String contact = contactNo.getText().toString();
        // Only the second step checks the password: it must be at least 6 characters after
        // trimming and must equal the confirmation exactly. For example, "  abc12 " trims to 5
        // characters and is rejected.
        if (!isForm1)
            if(password.getText().toString().trim().length() < 6
                    || !password.getText().toString().equals(repassword.getText().toString()))
            {
                Util.showToast(this, getString(R.string.error_invalid_password));
                return;
            }

        // An empty password or OTP field is sent as null rather than "". On the first step both
        // fields are normally empty, so both go out as null.
        String pass = password.getText().toString();
        if(pass.length() == 0)
            pass = null;

        String code = otp.getText().toString();
        if(code.length() == 0)
            code = null;

        // The type goes out as a string here, while resendOTP below takes the int.
        BloodFriendsApi.forgetPassword(this, contact, type + "", pass, code, new Listener() {
            @Override
            public void onSuccess() {
                // isForm1 is read when the reply arrives: a first-step success moves to the second
                // form, and a second-step success confirms the change and leaves.
                if (isForm1) {
                    form1.setVisibility(View.GONE);
                    form2.setVisibility(View.VISIBLE);
                    isForm1 = false;
                } else {
                    Util.showToast(ForgotPasswordActivity.this, getString(R.string.password_has_changed));
                    onBackPressed();
                }
            }

            @Override
            public void onError(String message) {
                Util.showToast(ForgotPasswordActivity.this, message);
            }
        });
    }

    /**
     * Going back to login simply closes this screen with the fade transition.
     */
    public void login(View view) {
        onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky mode appeared in KitKat (API 19). It is reapplied each time the window
        // regains focus so the navigation bar stays hidden after dialogs or the keyboard.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Requests a new OTP for whatever contact number is currently typed, using the same
     * account-kind code as the reset.
     */
    public void resend(View view) {
        BloodFriendsApi.resendOTP(this, contactNo.getText().toString(), type, new Listener() {
            @Override
            public void onSuccess() {
                Util.showToast(ForgotPasswordActivity.this, getString(R.string.otp_resented));
            }

            @Override
            public void onError(String message) {
                Util.showToast(ForgotPasswordActivity.this, message);
            }
        });
    }
}
