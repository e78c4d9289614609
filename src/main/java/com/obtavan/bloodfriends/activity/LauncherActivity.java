/*
 * Acts as the entry screen. It applies the saved language or sends the user to language selection,
 * and it lets the user pick a role, continue as a guest, call the help line or open the pandemic
 * dialog. Each role button opens LoginActivity with a loginType extra. On every start it retries a
 * stored login and moves to MainActivity on success, clearing the session otherwise. Permission
 * and activity results that do not belong to the help call are forwarded to the shared
 * ImagePicker, which pickImage also uses.
 */
package com.obtavan.bloodfriends.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.dialog.PandemicRequirementOptionsDialog;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.ImagePicker;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;

import java.util.Locale;

public class LauncherActivity extends Activity {

    /**
     * Shared picker: onRequestPermissionsResult and onActivityResult forward to it, so results
     * reach a pick started through pickImage.
     */
    ImagePicker picker = new ImagePicker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The language choice is kept in the "lang" preferences. Without the flag, the selection
        // screen opens and this one finishes, but the rest of onCreate still runs because finish
        // does not return.
        if(getSharedPreferences("lang", MODE_PRIVATE).getBoolean("langselected", false)) {
            Util.changeLanguageSettings(this, new Locale(getSharedPreferences("lang", MODE_PRIVATE).getString("lang", "en")));
        }
        else {
            startActivity(new Intent(this, LanguageSelectionActivity.class));
            finish();
        }
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherActivity.this.dialHelp(v);
            }
        });

        blinkPandemic();
    }

    private void blinkPandemic() {
        TextView textView = findViewById(R.id.pandemic);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        textView.startAnimation(anim);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the A key opens the admin login, and the event is still passed to the
        // superclass.
        if(keyCode == KeyEvent.KEYCODE_A ) {
            Intent adminInt = new Intent(this, LoginActivity.class);
            adminInt.putExtra("loginType", "Admin");
            startActivity(adminInt);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Every button opens LoginActivity and finishes this screen; an unlisted id starts it with no
     * extras.
     */
    public void onClick(View view) {
        Intent i = new Intent(this, LoginActivity.class);
        switch (view.getId()) {
            case R.id.plasma:
                  i.putExtra("plasma", true);
                  // plasma donors continue as regular donors
            case R.id.donor:
                  i.putExtra("loginType", "Donar");
                  break;
            case R.id.bank:
                  i.putExtra("loginType", "BloodBank");
                  break;
            case R.id.activist:
                  i.putExtra("loginType", "Activist");
                  break;
            case R.id.hospital:
                  i.putExtra("loginType", "Hospital");
                  break;
        }
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Signs in as a guest with account type 0 and opens search without finishing, so this screen
     * stays on the back stack.
     */
    public void skip(View view) {
        SessionManager sessionManager = SessionManager.getInstance(this);
        sessionManager.createLoginSession("Guest", "guest@gmail.com", "", false, false);
        sessionManager.setAccountType(0);
        startActivity(new Intent(this, SearchActivity.class));
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen retries the saved login.
        checkForLogin();
    }

    private void checkForLogin() {
        // Gives this activity to the Facebook helper first, before the getInstance() calls below
        // that take no argument.
        Facebook.getInstance(this).changeActivity(this);
        final SessionManager smanager = SessionManager.getInstance(this);
        // Auto-login needs the logged-in flag plus a stored id and password. Any error or
        // cancellation clears the session.
        if (smanager.isLoggedIn() && smanager.getId() != null && smanager.getPassword() != null) {
            BloodFriendsApi.login(this, smanager.getId(), smanager.getPassword(), smanager.getAccountType(), new LoginListener() {
                @Override
                public void onSuccess() {
                    // Posted to the UI thread, so starting MainActivity and finishing happen there
                    // whatever thread reports success.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                            finish();
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    smanager.logoutUser();
                }

                @Override
                public void onCancelled() {
                    smanager.logoutUser();
                }
            });
        } else if (Facebook.getInstance().isLoggedIn()) {
            smanager.logoutUser();
            Facebook.getInstance().logout();
        }
    }

    /**
     * Request code for the call permission; onRequestPermissionsResult passes every other code to
     * the picker.
     */
    final private static int REQUEST_CALL_PHONE = 33333;

    /**
     * Places the help call at once when CALL_PHONE is granted. Otherwise it only asks for the
     * permission, and the call is placed from onRequestPermissionsResult.
     */
    public void dialHelp(View view) {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + getString(R.string.helpno)));
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode) {
            case REQUEST_CALL_PHONE:
                // An empty grantResults, as after a dismissed request, places no call.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + getString(R.string.helpno)));
                    // The permission is checked again right before the call, because ACTION_CALL
                    // needs it.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivity(intent);
                }
                break;
            default:
                    picker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    public void onPandemicClicked(View view) {
        new PandemicRequirementOptionsDialog(this).show();
    }

    public void pickImage(ImagePicker.ImagePickerListener listener) {
        picker.pickImage(this, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the picker, whatever its request code.
        picker.onActivityResult(this, requestCode, resultCode, data);
    }
}
