/*
 * Shows a full-screen status page after signup, with title and message taken from the "title" and
 * "msg" intent extras, a help button that calls the number in R.string.helpno, and a refresh
 * action that moves on to MainActivity once the server marks the profile verified. Dialing first
 * needs CALL_PHONE; when the permission is missing it is requested, and the grant callback calls
 * dialHelp again. The device must have telephony and a network operator, or a toast explains why
 * no call is made.
 */
package com.obtavan.bloodfriends.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.api.Listener;
import com.obtavan.bloodfriends.util.Util;

public class AfterRegistrationActivity extends AppCompatActivity
{
    /**
     * Request code that ties the permission request in dialHelp to onRequestPermissionsResult.
     */
    private final static int REQUEST_CALL_PHONE=33333;
    private TextView title,msg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_registration);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initActionBar();

        title=findViewById(R.id.title);
        msg=findViewById(R.id.msg);

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialHelp(v);
            }
        });
    }

    /**
     * The view argument is not read, which lets the permission callback call this with null.
     */
    public void dialHelp(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        }
        else if(hasTelephony() && isMobileAvailable())
        {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL places the call directly instead of opening the dialer, which is why
                // CALL_PHONE must be granted first; any failure to start it is only logged.
                intent.setData(Uri.parse("tel:" + getString(R.string.helpno)));
                startActivity(intent);
            }
            catch (Exception e){e.printStackTrace();}
        }
        else if(hasTelephony() && !isMobileAvailable()){
            Util.showToast(this,getString(R.string.no_working_sim_found));
        }
        else if(!hasTelephony()){
            Util.showToast(this,getString(R.string.feature_not_available));
        }
        else {
            Util.showToast(this,getString(R.string.unknow_error));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // onBackPressed runs only for home, but finish and the fade transition run for any item.
        if(item.getItemId()==android.R.id.home)
            onBackPressed();
        finish();
        overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar()
    {
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, for example after the permission dialog
        // closes, so the navigation bar stays hidden.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, so the extras are applied again when the user returns to this
        // screen.
        if(getIntent().hasExtra("title"))
        {
            title.setText(getIntent().getStringExtra("title"));
        }
        if(getIntent().hasExtra("msg"))
        {
            msg.setText(getIntent().getStringExtra("msg"));
        }
    }


    /**
     * Only moves on when userData has is_verified equal to 1; an unverified profile stays here
     * with no message.
     */
    public void refresh(View v)
    {
        BloodFriendsApi.refreshProfile(this, new Listener() {
            @Override
            public void onSuccess() {
                if((BloodFriendsApi.userData.has("is_verified") && BloodFriendsApi.userData.optInt("is_verified")==1))
                {
                    startActivity(new Intent(AfterRegistrationActivity.this,MainActivity.class));
                    finish();
                    overridePendingTransition(R.anim.alpha_in,R.anim.alpha_out);
                }
            }
            @Override
            public void onError(String er)
            {
                // A null error is ignored, so only errors with text reach the user.
                if(er!=null)
                    Util.showToast(AfterRegistrationActivity.this,er);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CALL_PHONE: {
                // An empty result array, as when the request is interrupted, is treated as not
                // granted, and no call is made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialHelp(null);
                }
                break;
            }
        }
    }

    private boolean hasTelephony()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * A non-empty network operator is taken as proof of a working SIM; an empty or null value
     * means no call is tried.
     */
    public boolean isMobileAvailable() {
        TelephonyManager telPhoneManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telPhoneManager.getNetworkOperator() != null && !telPhoneManager.getNetworkOperator().equals(""))
            return true;
        else
            return false;
    }
}
