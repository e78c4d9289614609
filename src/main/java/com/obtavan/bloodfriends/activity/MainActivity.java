/*
 * Builds the signed-in home screen. It loads the server's feed into a RecyclerView through
 * FacebookCardAdapter, starts the update check and rating prompt, and sends button taps to other
 * screens, dialogs or logout. The Facebook, AppUpdateChecker and ImagePicker helpers are given
 * this activity's start, resume, permission and activity-result callbacks so their flows can
 * finish here. The pandemic dialog reaches the image picker through pickImage.
 */
package com.obtavan.bloodfriends.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.obtavan.bloodfriends.R;
import com.obtavan.bloodfriends.adapter.FacebookCardAdapter;
import com.obtavan.bloodfriends.api.BloodFriendsApi;
import com.obtavan.bloodfriends.dialog.PandemicRequirementOptionsDialog;
import com.obtavan.bloodfriends.util.AppUpdateChecker;
import com.obtavan.bloodfriends.util.Facebook;
import com.obtavan.bloodfriends.util.ImagePicker;
import com.obtavan.bloodfriends.util.SessionManager;
import com.obtavan.bloodfriends.util.Util;
import com.obtavan.bloodfriends.view.LanguageSelectionLayout;
import com.obtavan.bloodfriends.view.PoslAdView;
import com.renreto.apprater.MyAppRater;

import org.json.JSONArray;

/**
 * Signed-in hub that every login path opens. One button per destination, the feed of the app's
 * Facebook page, an ad banner, the update check and the rating prompt.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One picker per activity, so a permission answer or image result that arrives later reaches
     * the same instance that started the pick.
     */
    ImagePicker picker = new ImagePicker();
    private PoslAdView adView;
    private RecyclerView feed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers the login callback, so a login started from a feed card reports back even when
        // this session never passed through the login screen's button.
        Facebook.getInstance(this).onCreate();

        adView = findViewById(R.id.adView);
        feed = findViewById(R.id.feed);
        feed.setLayoutManager(new LinearLayoutManager(this));
        loadFeed();

        // The check runs on each creation. onResume and onActivityResult also pass through to the
        // checker.
        AppUpdateChecker.getInstance(this).checkForUpdate(this);

        new MyAppRater.StarBuilder(this, getPackageName())
                .showDefault()
                .email(getString(R.string.feedback_email))
                .appLaunched(false);

        // Set by VerifyAccountActivity after a new donor's first verification.
        if (getIntent().getBooleanExtra("haveToShowWelcomeDialog", false)) {
            Util.showWelcomeBonusDialog(this);
        }
    }

    /**
     * The posts come from the app's server. On error the feed just stays empty.
     */
    private void loadFeed() {
        BloodFriendsApi.getFeed(this, new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray response) {
                // The adapter reads the posts straight from the JSON array the server returned.
                feed.setAdapter(new FacebookCardAdapter(MainActivity.this, response));
            }

            @Override
            public void onError(ANError anError) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells the shared Facebook helper which activity is now in front.
        Facebook.getInstance(this).changeActivity(this);
        // The ad view follows this activity's start and destroy.
        adView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdateChecker.getInstance(this).onResume(this);
    }

    @Override
    protected void onDestroy() {
        adView.onDestroy();
        super.onDestroy();
    }

    /**
     * Dispatches by the clicked view's id; an id with no case does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search:
                open(new Intent(this, SearchActivity.class));
                break;
            case R.id.requests:
                open(new Intent(this, RequestHistory.class));
                break;
            case R.id.donations:
                open(new Intent(this, DonateHistory.class));
                break;
            case R.id.editProfile:
                open(new Intent(this, EditProfileActivity.class));
                break;
            case R.id.medicalHistory:
                open(new Intent(this, MedicalHistoryActivity.class));
                break;
            case R.id.hospitals:
                // The type extra selects the list: 2000 for hospitals, 3000 for blood banks and
                // 5000 for activists, the codes BloodFriendsApi.getList sends.
                open(new Intent(this, HospitalBBankActivistListActivity.class).putExtra("type", 2000));
                break;
            case R.id.bloodBanks:
                open(new Intent(this, HospitalBBankActivistListActivity.class).putExtra("type", 3000));
                break;
            case R.id.activists:
                open(new Intent(this, HospitalBBankActivistListActivity.class).putExtra("type", 5000));
                break;
            case R.id.faq:
                open(new Intent(this, FAQActivity.class));
                break;
            case R.id.pandemic:
                new PandemicRequirementOptionsDialog(this).show();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.logout:
                logout();
                break;
        }
    }

    private void open(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * The layout saves the choice and restarts this activity in the new locale.
     */
    private void showLanguageDialog() {
        LanguageSelectionLayout layout = new LanguageSelectionLayout(this);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        // Both references are set before show, so the layout can dismiss its own dialog when a
        // language is chosen.
        layout.setActivity(this);
        layout.setDialog(dialog);
        dialog.show();
    }

    private void logout() {
        // The app session is cleared first. Facebook is logged out only when its own session is
        // active.
        SessionManager.getInstance(this).logoutUser();
        if (Facebook.getInstance(this).isLoggedIn()) {
            Facebook.getInstance(this).logout();
        }
        startActivity(new Intent(this, LauncherActivity.class));
        // Finishing removes the hub, so Back from the launcher cannot return to it after logout.
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Called by the pandemic dialog to pick its images.
     */
    public void pickImage(ImagePicker.ImagePickerListener listener) {
        picker.pickImage(this, listener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the platform call so the picker can go on once a permission it asked for
        // is answered.
        picker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three handlers in turn, so each one also sees request codes
        // meant for the others.
        Facebook.getInstance(this).onActivityResult(requestCode, resultCode, data);
        AppUpdateChecker.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
        picker.onActivityResult(this, requestCode, resultCode, data);
    }
}
